/*
 * Collects every phone number in the device contacts and packs the valid ones into
 * semicolon-joined batch strings. Each batch is posted over HTTPS to the activation host's contact
 * checker page, along with the user's extension and PIN. The numbers the server returns are added
 * to the app-user list. doInBackground runs PostData, which calls GetAllContactNumbers and then
 * ParseResponse once per batch. PostData sums the users found, or stops and returns a negative
 * code at the first failure. onPostExecute turns that value into an error dialog or a users-found
 * message, but only when showNotification is set.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncall.layout.ContactsFragment;
import com.peltadex.android.horizoncall.network.ServerHub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class BulkContactCheckerTask extends AbstractWeakReferenceAsyncTask<String, String, Integer>{

	private final String logTag = BulkContactCheckerTask.class.getName();
	
	/**
	 * Sent to the server as the notify form field, "1" when true and "0" when false.
	 */
	protected boolean notify;	
	protected static final String ParamOK = "OK";
	protected static final String ParamError = "Error";
	protected static final String ParamTerminal = "Terminal";
	protected static final String ParamBilling = "Billing";
	protected static final String ParamPin = "UserP";
	protected static final String ParamIpAddress = "IpAddress";
	protected static final String ParamTKey1 = "TKey1";
	protected static final String ParamTKey2 = "TKey2";
	protected static final String ParamTKey3 = "Tkey3";
	protected static final String ParamBasePort = "BasePort";
	protected static final String ParamIpv4 = "IPV4=";
	protected static final String ParamIpv6 = "IPV6=";
	/**
	 * The error codes are all negative, so they never clash with the zero-or-more user counts that
	 * share the same int result.
	 */
	protected static final int ERROR_NETWORK = -1;
	protected static final int ERROR_SERVER = -2;
	protected static final int ERROR_HTTP = -5;
	protected static final int ERROR_WRONGPARAMETERS = -3;
	protected static final int ERROR_URI = -4;
	protected static final int ERROR_UNKNOWN = -99;
	/**
	 * Static fields filled in by each constructor call, so every instance sees the values from the
	 * most recent construction.
	 */
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Unknown_Error;
	public static String Error_HTTP;
	public static String Error_URI;
	protected static final int STATUS_OK = 200;
	protected static final String WRONGPARAMETERS = "WRONGPARAMETER";
	protected static final String UserExt = "UserE";
	protected static final String Seperator = ";";
	protected static final String WRONGTOKEN = "WRONGTOKEN";
	protected static final String TOKENEXPIRED = "TOKENEXPIRED;";
	protected static final int NO_USERS_FOUND = 0;
	
	/**
	 * Largest number of valid numbers packed into one batch string. Each batch is sent as a
	 * separate request.
	 */
	protected static final int MaxNumbers = 20000;
	
	/**
	 * Set from resources in the constructor and read by PostData to build the request URI.
	 */
	protected static String ActivationHost;
	protected static int ActivationPort;
	protected static String ContactCheckerPage;
	protected static String Text_Number;
	protected static String Text_PIN;
	protected static String Text_Activation_Successful;
	protected static String Text_Registration_Complete;
	protected static String Text_Auto_Registration_Complete;
	protected static String Text_Users_Found;
	
	protected boolean showNotification;
	
	/**
	 * Always passes true for createProgress, so the base class shows a please-wait dialog during
	 * the request and cancels it in onPostExecute.
	 */
	public BulkContactCheckerTask(Activity activity, boolean notifyCLis, boolean showNotification) {
		super(activity, true);		
		notify = notifyCLis;		
		this.showNotification = showNotification;
		
		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";
		
		Text_Number = GetActivity().getString(R.string.Text_Number);
		Text_PIN = GetActivity().getString(R.string.Text_PIN);
		Text_Activation_Successful = GetActivity().getString(R.string.Text_Activation_Successful);
		Text_Registration_Complete = GetActivity().getString(R.string.Text_Registration_Complete);
		Text_Auto_Registration_Complete = GetActivity().getString(R.string.Text_Auto_Registration_Complete);
		Text_Users_Found = GetActivity().getString(R.string.Text_Users_Found);
				
		ActivationHost = GetActivity().getResources().getString(R.string.activation_host);
		ContactCheckerPage = GetActivity().getResources().getString(R.string.contacts_checker_page);
		try {				
			// A port resource that does not parse as an int falls back to 443.
			ActivationPort = Integer.parseInt(GetActivity().getResources().getString(R.string.activation_port));
		} catch(Exception ex) {
			Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
			ActivationPort = 443;
		}
		
	}	
	
	@Override
	protected void onPreExecute() {		
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(String... parameters) {
		Integer error=0;
		try {
			// PostData catches its own exceptions. This handler is a backstop that turns anything
			// that still escapes into ERROR_UNKNOWN.
			error = PostData();						
		} catch(Exception ex) {
			Session.logMessage(logTag, "ContactCheckerTask", ex);
			error = ERROR_UNKNOWN;
		}
		return error;
	}
	
	@Override
	protected void onPostExecute(Integer error) {
		super.onPostExecute(error);
		if(this.showNotification) {
			// Any value that is not one of the listed negative codes is taken as a user count,
			// including 0, and leads to the success message and a contacts refresh.
			if (error == ERROR_NETWORK)
				ShowActivationFailure(Error_Network_Error);
			else if(error == ERROR_URI)
				ShowActivationFailure(Error_URI);
			else if(error == ERROR_HTTP)
				ShowActivationFailure(Error_HTTP);
			else if(error == ERROR_SERVER || error == ERROR_WRONGPARAMETERS)
				ShowActivationFailure(Error_Server_Error);
			else if(error == ERROR_UNKNOWN)
				ShowActivationFailure(Error_Unknown_Error);
			else {
				// Text_Users_Found is a format string that takes the count and then
				// Session.AppName. A result of 3 fills in 3 and the app name.
				String notificationString = String.format(Text_Users_Found, error, Session.AppName);
				ShowMessageWithOk(notificationString);	
				ContactsFragment.RefreshContacts();
			}
		}
	}
	
	protected void ShowMessageWithOk(String message) {
		// The dialog is skipped when the activity has been collected or is finishing, so nothing
		// is shown on a window that is going away.
		if (this.ActivityNotNull() && !GetActivity().isFinishing() ) {
			AlertDialogOk alert = new AlertDialogOk(GetActivity(), "", message);
			alert.Show();
		}
	}


	protected void ShowActivationFailure(String error) {
			ShowMessageWithOk(error);		
	}	
	
	//Check if valid number. Use 6 as a minimum number of digits.
	protected static boolean IsValidNumber(String number) {
		// Only the string length is checked, counting every character. "12345" fails and "123456"
		// passes.
		boolean valid = true;
		
		//Check for lenght.
		if(number.length() > 5)
			valid = true;
		else
			valid = false;
			
		return valid;
	}
	
	/**
	 * Returns count / MaxNumbers + 1 strings, where count is every contact row, rejected ones
	 * included. Each string is a run of valid numbers, each followed by ";". Filling moves to the
	 * next string only after MaxNumbers numbers, so the index stays in range and later strings may
	 * stay empty. For example, 45,000 rows that are all valid give strings of 20,000, 20,000 and
	 * 5,000 numbers.
	 */
	public String[] GetAllContactNumbers()	{
		Uri uri;
		Cursor people;
		int indexNumber;
		int count;
		String[] filteredContactNumbers = null;
		String rawDialablePhoneString;
		String phoneNumber;
		List<String> rejectedContactNumbers = new ArrayList<String>();
		int numbersAdded = 0;
		
		uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,		
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};
		
		// The pattern holds only wildcards, so this lets through any row whose number is not null.
		String where =       "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ', '') LIKE '%%'";
	   	
		people = GetActivity().getContentResolver().query(uri, projection, where, null, null);
		try {
			// A null cursor throws here and is caught, so the method returns null and PostData
			// sends nothing.
			count = people.getCount();
			int numUsers = (count / MaxNumbers);
			filteredContactNumbers = new String[numUsers+1];
			//Preallocate the string array with all empty  values.
			for(int i=0; i < filteredContactNumbers.length; i++)
				filteredContactNumbers[i] = "";
					
			
			int stringArrayIndex = 0;
			
			indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			people.moveToFirst();
			// With zero rows the do-while still reads once. That read throws and is caught,
			// leaving a single empty string, which PostData still sends as one empty batch.
			do {
					
				rawDialablePhoneString = people.getString(indexNumber);					
				phoneNumber = Session.ReplaceInvalidDigits(rawDialablePhoneString);
				// Cleaning and completion happen before the length check, so the check applies to
				// the completed form of the number.
				phoneNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(phoneNumber);
				
				//Check if valid inbound phone number. If not then add it to the rejected numbers list. 
				if(!IsValidNumber(phoneNumber)) {
					rejectedContactNumbers.add(phoneNumber);
				}
				else {
							
					//Add the phone number to the string array for the current user.
					filteredContactNumbers[stringArrayIndex] = filteredContactNumbers[stringArrayIndex] + phoneNumber + Seperator;
					numbersAdded++;
					//Check if current numbers added has reached the max quote.
					if(numbersAdded == MaxNumbers) {
						//Reset the numbers added and switch to the next user.
						numbersAdded = 0;
						stringArrayIndex++;					
					}
				}
			} while (people.moveToNext());
						
		} catch (Exception ex) {
			Session.logMessage("AbbeyContactFilter", "Exception", ex);
			
		} finally {
			if(people != null && !people.isClosed())
				people.close();
		}
	   	
	   	// If an exception stops the loop partway, the strings already filled are returned as they
	   	// stand.
	   	return filteredContactNumbers;

	}

    /**
     * Sends one POST per batch string. Each POST carries the same cli, pin, lang and notify
     * fields, with the batch in the users field. It returns the total users added across all
     * batches, or the first error code met. Batches already sent before an error have added their
     * users to the session. A null batch array sends nothing and returns 0.
     */
    protected int PostData() throws IOException, ClientProtocolException {
    	List<NameValuePair> nameValuePairs;
    	HttpClient httpClient;
    	URI address;
    	HttpPost httppost;
    	HttpResponse response;
    	StatusLine statusLine;
    	String notifyStr;
    	int totalAdded=0;
    	
    	try {
    		// The default locale string serves both as the lang form field and as the
    		// Accept-Language header.
    		String language = Locale.getDefault().toString();
    		
    		//This an array of string. Each string will contain up to the maximum gate keeper capacity.
    		String[] phoneNumbers = GetAllContactNumbers();
    		if(phoneNumbers != null) {
				
				//Will send a request to the server for each group of numbers up to the maximum gate keeper capacity.
				//For example if unit supports 100 numbers and user has 345 then 4 requests will be sent to the server.
				
				httpClient = Session.LoadHttpClient(GetActivity());
	    		long userExt = Preferences.getLong(Preference.UserExt);
	    		long userPin = Preferences.getLong(Preference.UserPIN);
	    		for (int i=0; i<phoneNumbers.length; i++) {
	    			try {
			    		String uri = "";
						
						// The URI is rebuilt the same way on each pass. A URISyntaxException
						// returns ERROR_URI before any later batch is sent.
						address = new URI("https", "", ActivationHost, ActivationPort, ContactCheckerPage, uri, "");							
					} catch (URISyntaxException ex) {
						Session.logMessage(logTag, "Invalid URI", ex);
						return ERROR_URI;				
					}
	    			
	    			if(notify)
	    				notifyStr = "1";
	    			else
	    				notifyStr = "0";
	    			
					// The initial capacity of 5 matches the five fields added below.
					nameValuePairs = new ArrayList<NameValuePair>(5);						
					nameValuePairs.add(new BasicNameValuePair("cli", String.valueOf(userExt)));
					nameValuePairs.add(new BasicNameValuePair("pin", String.valueOf(userPin)));
					nameValuePairs.add(new BasicNameValuePair("lang", language));
					nameValuePairs.add(new BasicNameValuePair("notify", notifyStr));
					
					nameValuePairs.add(new BasicNameValuePair("users", phoneNumbers[i].toString()));
					    				
					httppost = new HttpPost(address);
					httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
					httppost.setHeader("Accept-Language",language);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			 	    
					
					response = httpClient.execute(httppost);					 
			 	    statusLine = response.getStatusLine();
			 	    // Any status other than 200 stops the loop with ERROR_SERVER.
			 	    if(statusLine.getStatusCode() == STATUS_OK) {
			 	        HttpEntity entity = response.getEntity();
			 	        ByteArrayOutputStream out = new ByteArrayOutputStream();
			 	        entity.writeTo(out);
			 	        out.close();
			 	        String responseString = out.toString();						 	      				 	      
			 	        // A body equal to WRONGPARAMETER, ignoring case, stops the loop with
			 	        // ERROR_WRONGPARAMETERS.
			 	        if(responseString.equalsIgnoreCase(WRONGPARAMETERS))
		 	      		 	return ERROR_WRONGPARAMETERS;
			 	        else {
			 	        	int parsed = ParseResponse(responseString);
			 	        	// ParseResponse returns a negative value only as ERROR_SERVER, which
			 	        	// ends the loop here.
			 	        	if(parsed < 0)
			 	        		return parsed;
			 	        	// Counts add up across batches, so batches that find 3 and 5 users
			 	        	// return 8.
			 	        	totalAdded += parsed;
			 	        }
			 	    } else{
			 	    	Session.logMessage(logTag, "Error: " + statusLine.getStatusCode());
			 	        return ERROR_SERVER;
			 	    } 		
	    		}				
    		}    		
			
 	 	
 	    } catch (ClientProtocolException ex) {
 	    	// ClientProtocolException extends IOException, so its handler must stay ahead of the
 	    	// IOException one or it would never be reached.
 	    	Session.logMessage(logTag, "ProtocolException", ex);
 	    	totalAdded = ERROR_HTTP;
 	    } catch (IOException ex) {
 	    	Session.logMessage(logTag, "IOException", ex);
 	    	totalAdded = ERROR_NETWORK;
 	    } catch (Exception ex) {
 	    	Session.logMessage(logTag, "Exception", ex);
 	    	totalAdded = ERROR_UNKNOWN;
 	    }
		 	    
    	return totalAdded;    	
    }
		
	/**
	 * Expects the form "OK;n1;n2;...". When the first token is OK in any case, each later token
	 * that Session.AddNumberToAppUsers accepts is counted, so "OK;123;456" counts at most 2. A
	 * null or empty response, or any other first token, gives 0. An exception gives ERROR_SERVER.
	 */
	protected int ParseResponse(String response)
    {
		int userCount = 0;
		
		if(response == null || response.equalsIgnoreCase(""))
			return NO_USERS_FOUND;
		
		try {
			String[] tokens =  response.split(Seperator);
			if(tokens[0].equalsIgnoreCase(ParamOK)) {
				//Start the loop at the second token.
				for (int i=1; i<tokens.length; i++) {
					if(Session.AddNumberToAppUsers(tokens[i]))
						userCount++;
				}
			}
			
		} catch(Exception ex) {
			Session.logMessage(logTag, "Exception", ex);
			return ERROR_SERVER;
		}

		return userCount;
    }
	
  	protected boolean IsNullOrEmpty (String val) {
  		return (val == null || val == "");
  	}
	  	
  	
}
