/*
 * Uploads the device's contact phone numbers to a contact-checker server and marks the numbers the
 * server reports as app users. The constructor loads messages, host, page and port into static
 * fields and sets Session.contactCheckStarted. doInBackground runs uploadContacts, which checks
 * consent and connectivity before calling sendContactsList. That method takes numbers from
 * getContactNumbers in batches of up to 250 and either POSTs each batch over HttpsURLConnection
 * and parses the reply at once, or posts it through a WebView whose page text reaches
 * parseContactCheckResponse through HtmlResultHandler. finishTask and finishCancelled clear the
 * busy and started flags so that the next task can initialize again.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.BoolRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.SettingsMainActivity;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.EncodingUtils;

/**
 * Most state is static, so every instance shares the messages, endpoint, contactNumber,
 * showProgress and the progress dialog; a later instance overwrites them only when no check is
 * running.
 */
public class BulkContactCheckerTask extends BaseActivityTask
{
	private final String logTag = BulkContactCheckerTask.class.getName();

    /**
     * Endpoint parts are read in the constructor; activationPort falls back to 443 when the
     * resource does not parse.
     */
    protected static int activationPort;
    protected static String activationHost;
    protected static String contactsCheckerPage;

    /**
     * These are filled in the constructor from resources, except httpErrorMessage and
     * uriErrorMessage, which are fixed text.
     */
    public static String serverErrorMessage;
    public static String networkErrorMessage;
    public static String httpErrorMessage;
    public static String uriErrorMessage;
    public static String unknownErrorMessage;

    protected static String numberLabel;
    protected static String pinLabel;
    protected static String activationSuccessMessage;
    protected static String registrationCompleteMessage;
    protected static String autoRegistrationCompleteMessage;
    protected static String usersFoundMessage;

    /**
     * Sent as notify=1 or notify=0 in the form body; it stays false when the constructor skips
     * initialization because a check is already running.
     */
    protected boolean notify;

    /**
     * When non-null, sendContactsList uploads this single value instead of querying the contacts;
     * being static, it persists until the next constructor that initializes.
     */
    protected static String contactNumber;

	/**
	 * Created asynchronously on the UI thread by the constructor, so it may still be null when
	 * first read; it is shown only in WebView mode and dismissed when a page finishes loading.
	 */
	private static ProgressDialog progressDialog;
    /**
     * Looked up in uploadContacts and used by stopRefreshAnimation; either view stays null when
     * the current layout lacks it.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected Button syncButton;
    protected Animation rotateAnimation;

    protected static boolean showProgress = false;
    protected final Activity activity;
	
	/**
	 * Initializes shared state only while Session.contactCheckStarted is false and then sets it,
	 * so a second task built during a running check keeps the first task's endpoint, contactNumber
	 * and showProgress.
	 */
	public BulkContactCheckerTask(final Activity activity, boolean notify, boolean show_progress, String contactNumber)
	{
		super(activity,false);
        Session.logDebug(logTag, "BulkContactCheckerTask2 called.");
        this.activity = activity;

        if (!Session.contactCheckStarted)
		{
            if ((activity != null) && (!activity.isFinishing()))
            {
        		// The dialog is built on the UI thread; the rest of the constructor does not wait
        		// for it.
        		activity.runOnUiThread(new Runnable() {
        			public void run() {
        				progressDialog = new ProgressDialog(activity);		
        				progressDialog.setIndeterminate(true);
        				progressDialog.setMessage(activity.getResources().getString(StringRes.Text_Please_Wait));
        			}});
            }
    		this.notify = notify;
    		showProgress = show_progress;
    		
        	BulkContactCheckerTask.serverErrorMessage = activity.getString(StringRes.Error_Server_Error);
        	networkErrorMessage = activity.getString(StringRes.Error_Network_Error);
    		unknownErrorMessage = activity.getString(StringRes.Error_Unknown_Error);
    		
    		httpErrorMessage = "HTTP Error";
        	uriErrorMessage = "URI Error";
        	numberLabel = GetActivity().getString(StringRes.Text_Number);
        	pinLabel = GetActivity().getString(StringRes.Text_PIN);
        	activationSuccessMessage = GetActivity().getString(StringRes.Text_Activation_Successful);
        	registrationCompleteMessage = GetActivity().getString(StringRes.Text_Registration_Complete);
        	autoRegistrationCompleteMessage = GetActivity().getString(StringRes.Text_Auto_Registration_Complete);
        	usersFoundMessage = GetActivity().getString(StringRes.Text_Users_Found);
        	
        	BulkContactCheckerTask.contactNumber = contactNumber;

            activationHost = GetActivity().getResources().getString(StringRes.activation_host);
            contactsCheckerPage = GetActivity().getResources().getString(StringRes.contacts_checker_page);
            try
            {
            	// A non-numeric activation_port resource, such as "abc", falls back to 443 and
            	// also clears the busy flag.
            	activationPort = Integer.parseInt(GetActivity().getResources().getString(StringRes.activation_port));
            }
            catch (Exception e)
            {
            	Session.logError(logTag, "Invalid actiavtion port number. Using default 443.", e);
            	activationPort = 443;
            	Session.setBusy(false);
            }
        	
			// Set last, after every field is loaded; finishTask and finishCancelled reset it.
			Session.contactCheckStarted = true;
		}
	}

    /**
     * Accepts only strings longer than five characters: "12345" is rejected and "123456" is
     * accepted.
     */
    protected static boolean isValidNumber(String number)
    {
        int length = number.length();
        if (length > 5)
            return true;
        return false;

    }

    /**
     * Returns -6 when contact upload is not allowed, -1 when the session is offline, -99 after any
     * exception (an IOException from the upload included), and otherwise the result of
     * sendIfConfigured.
     */
    protected Integer uploadContacts(String... places)
    {
		int status;
		try
		{
			if (!Settings2.getBoolean(SettingKey.AllowedUploadContacts))
			{
				// The consent prompt appears only while AllowedUploadContactsPostAcivationSet is
				// false; either way the status is -6.
				if (!Settings2.getBoolean(SettingKey.AllowedUploadContactsPostAcivationSet))
					AppContext.promptUploadContacts();
				status = -6;
			}
			else
			{
	
				// The view lookups run on the worker thread, but each change to a view is posted
				// to the UI thread.
				swipeRefreshLayout = (SwipeRefreshLayout)activity.findViewById(IdRes.contacts_swipe_refresh_layout);
				if (swipeRefreshLayout != null)
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							swipeRefreshLayout.setRefreshing(true);
						}
					});
				}
				syncButton = (Button)activity.findViewById(IdRes.buttonSynchronize);
				if (syncButton != null)
				{
					rotateAnimation = AnimationUtils.loadAnimation(activity, AnimRes.rotate);
					activity.runOnUiThread(new Runnable() {
				        public void run() {
				            syncButton.startAnimation(rotateAnimation);
				        }
				    });
				}
				 if (!Session.isOffline)
					 status = sendIfConfigured();
				 else 
					 status = -1;
			}
		}
		catch (Exception e)
		{
			// Resetting both flags on failure lets the next constructor load fresh state.
			Session.setBusy(false);
			Session.contactCheckStarted = false;
			Session.logError(logTag, "ContactCheckerTask", e);
			status = -99;
		}
		return Integer.valueOf(status); 
	}

    /**
     * Reached through onCancelled; it clears the same flags as finishTask but does not refresh the
     * contact and dialpad lists.
     */
    protected void finishCancelled(Integer result)
    {
		super.onCancelled(result);
		Session.setBusy(false);
		Session.contactCheckStarted = false;
    }

	/**
	 * Shows a dialog only while an activity is attached and not finishing; otherwise the message
	 * is dropped.
	 */
	protected void showMessage(String message)
	{
		if (!ActivityIsNull() && (!GetActivity().isFinishing()))
		{
			BaseDialog v=new BaseDialog(GetActivity(), "", message);
		    v.show3();
		}
	}
	
	/**
	 * Queries the phone rows, keeps the numbers that pass isValidNumber, converts each one through
	 * digits, extension and international form, and joins them into slot strings of up to 250
	 * entries, each entry ending in ';'. Returns null when the query fails before the slots exist,
	 * for example when the cursor is null.
	 */
	public String[] getContactNumbers()
    {
        Session.logDebug(logTag, "Getting contact numbers");
        String[] numberSlots = null;
        List<String> phonesList = new ArrayList<String>();

        //Remove spaces from number before doing search.
        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Strips spaces from data1 before the LIKE match; the pattern '%%' matches any non-null
        // number.
        String lineFilter = "replace(data1, ' ', '') LIKE '%" + "%'";

        String numberColumn = ContactsContract.CommonDataKinds.Phone.NUMBER;

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,

                numberColumn
        };
        Cursor phonesCursor = this.GetActivity().getContentResolver()
        				.query(phoneUri, projection, lineFilter, null,null);

        try {
            // Sized from the raw row count before filtering: 600 rows give 3 slots, and with
            // exactly 500 valid rows, slots 0 and 1 fill while slot 2 stays an empty string.
            numberSlots = new String[(phonesCursor.getCount()/250) + 1];
            for (int i=0;i < numberSlots.length;i++)
            {
            	numberSlots[i] = "";
            }
        

            int idxNumber = phonesCursor.getColumnIndex(numberColumn);
            // With an empty cursor, moveToFirst fails and the getString below throws; the catch
            // then returns the single empty slot.
            phonesCursor.moveToFirst();

            int currentIndex = 0;
            int entriesWithCurrentIndex = 0;
            // A continue inside this do-while jumps to the moveToNext condition, so a number that
            // fails to parse is skipped without ending the loop.
            do {
                String userContactNumberString =
                        Session.normalizeNumber(phonesCursor.getString(idxNumber));

                if (isValidNumber(userContactNumberString))
                {
                    try
                    {
                        Long userContactNumber = Long.valueOf("0");
                        try
                        {
                            String parsedNumberString =
                            		NumberFormatter.toDigits(userContactNumberString);
                            
                            userContactNumber = Long.parseLong(parsedNumberString);

                        } catch (NumberFormatException nfe)
                        {
                            Session.logDebug(logTag, "Error parsing "
                                    + userContactNumberString
                                    + " for bulk contact check.  Moving on to next");
                            continue;
                        }

                        try
                        {
                            userContactNumberString = String
                                    .valueOf(userContactNumber);
                        } catch (NumberFormatException nfe)
                        {
                            continue;
                        }
                        
                        // The parsed long goes through Session.toExtension and then
                        // toInternational; a result that starts with "00" loses that prefix once,
                        // so "0012345" becomes "12345".
                        userContactNumberString = 
                        		NumberFormatter.toInternational(String.valueOf(Session.toExtension(userContactNumber.longValue())));
                        
                        if ((userContactNumberString != null)
                        		&& (userContactNumberString.startsWith("00")))
                        {
                        	userContactNumberString = userContactNumberString.replaceFirst("00","");
                        }

                        numberSlots[currentIndex] += userContactNumberString +";";
                        
                        entriesWithCurrentIndex++;
                        
                        // Numbers 1 to 250 fill slot 0, and number 251 starts slot 1.
                        if (entriesWithCurrentIndex == 250)
                        {
                        	currentIndex++;
                        	entriesWithCurrentIndex = 0;
                        }
                    } catch (NumberFormatException nfe)
                    {
                        Session.logError(logTag, "Invalid Long", nfe);
                    }
                }
                else
                {
                    phonesList.add(userContactNumberString);
                }

            } while (phonesCursor.moveToNext());
        } catch (Exception ex)
        {
            Session.logError("BulkContactFilter", "Exception", ex);

        } finally
        {
            if (phonesCursor != null && !phonesCursor.isClosed())
                phonesCursor.close();
        }
        return numberSlots;
    }
	
	/**
	 * Posts both view resets to the UI thread, so it can be called from the worker thread or from
	 * processHTML.
	 */
	protected void stopRefreshAnimation()
	{
		if (swipeRefreshLayout != null)
		{
			activity.runOnUiThread(new Runnable() {
				public void run() {
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
		if (syncButton != null)
		{
			activity.runOnUiThread(new Runnable() {
		        public void run() {
		        	syncButton.clearAnimation();
		        }
		    });
		}		
	}

	/**
	 * Runs once doInBackground returns, which in WebView mode is before any reply has been parsed;
	 * it clears the flags and refreshes the contacts and dialpad lists.
	 */
	protected void finishTask(Integer result)
	{
		super.onPostExecute(result);

		Session.setBusy(false);
		Session.contactCheckStarted = false;
		
        ContactsFragment.resetAndSearch();
        DialpadFragment.refreshAdapter();
	}
	
	protected void reportError(String message)
	{
		showMessage(message);	
	}

    /**
     * Registered on each WebView as HTMLOUT; onPageFinished passes the page's serialized markup to
     * processHTML, which runs once per batch.
     */
    protected class HtmlResultHandler
    {
        @JavascriptInterface
        public void processHTML(String html)
        {
            // Strips the wrapper around a plain-text reply in the serialized DOM, so
            // "<html><head></head><body><pre ...>OK;1001</pre></body></html>" becomes "OK;1001".
            html = html.replace("<html><head></head><body>", "");
            html = html
                    .replace(
                            "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">",
                            "");
            html = html.replace("</pre>", "");
            html = html.replace("</body></html>", "");
            
            Session.logDebug(logTag, "Received response: " + html);
            if (html.equalsIgnoreCase("WRONGPARAMETER"))
            {
            }

            // Each batch's page calls this separately, so contacts are updated, and a dialog may
            // appear, once per batch.
            int usersEnabled = parseContactCheckResponse(html);

			stopRefreshAnimation();
			
			ContactsFragment.resetAndSearch();;
            
    		// Runs only when the constructor set showProgress; an "Error" body shows
    		// serverErrorMessage, and any other body shows the count, which can be 0 or -2.
    		if (showProgress)
    		{
	            if (html.equalsIgnoreCase("Error"))
	            	reportError(serverErrorMessage);
	            else
	            {
	            	// usersFoundMessage is a format string taking the number of newly added app
	            	// users and then CallManager.contactCount.
	            	String usersFound = String.format(usersFoundMessage,usersEnabled,
	    					CallManager.contactCount);
	                showMessage(usersFound);
	            }
	            Session.logDebug(logTag, "Contact check finsished");
    		}
        }
    }

	/**
	 * Expects "OK;entry;entry;...". Each entry is either "number,userExt" or a single value. The
	 * return value counts only numbers that addAppUser reports as newly added. It is 0 for a null
	 * or empty reply or a first token other than OK, and -2 when an unexpected exception stops
	 * parsing.
	 */
	protected int parseContactCheckResponse(String response)
	{
		int usersEnabled = 0;
    	Session.logDebug(logTag, "ContactCheckResponse: "+ response);
        if ((response != null) && (!response.equalsIgnoreCase("")))
        {
        	try
        	{
	        	// For example, "OK;441234567,1001;1002" splits into OK and two entries.
	        	String[] responseArray = response.split(";");
	        	if (responseArray[0].equalsIgnoreCase("OK"))
	        	{
	        		String number = "";
	        		String userExt = "";
	        		for (int i = 1; i < responseArray.length; i++)
	        		{
	        			try
	        			{
	        				// "441234567,1001" maps the number to extension 1001, registers both
	        				// formatted values, counts only the number, and updates the contact by
	        				// the formatted extension.
	        				if (responseArray[i].contains(","))
	        				{
	        					String [] numberAndExt = responseArray[i].split(",");
	        					number = numberAndExt[0];
	        					// An entry like "123," splits into one element, so this index
	        					// throws outside the NumberFormatException catch and ends parsing
	        					// with -2.
	        					userExt = numberAndExt[1];
	                            Session.mapNumber(Long.parseLong(number), Long.parseLong(userExt));
	                            
	        					String number_text = NumberFormatter.toInternational(number);
	        					String userExtText = NumberFormatter.toInternational(userExt);
	        					if ((number_text != null) && (number_text.startsWith("00")))
	        					{
		                        	number_text = number_text.replaceFirst("00","");
	        					}
	        					if ((userExtText != null) && (userExtText.startsWith("00")))
	        					{
		                        	userExtText = userExtText.replaceFirst("00","");
	        					}
	        					// Its return value is ignored: only the number side of a pair
	        					// counts toward usersEnabled.
	        					Session.addAppUser(userExtText);
	                    		if (Session.addAppUser(number_text))
	                    		{
	                    			usersEnabled++;		                    			
	                    		}
        		                // A null or non-digit formatted extension makes Long.valueOf throw
        		                // NumberFormatException, which skips only this entry's update.
        		                Session.updateContact(activity, Long.valueOf(userExtText).longValue());
	        				}
	        				else
	        				{
	        					// A bare entry such as "1002" is taken as an extension and
	        					// converted with Session.fromExtension before formatting.
	        					userExt = responseArray[i];
	        					Long userExtLong = Long.parseLong(userExt);
	                            String userExtText = String.valueOf(userExtLong);
	                            userExtText = NumberFormatter.toInternational(String.valueOf(Session.fromExtension(userExtLong.longValue())));
	                        	if ((userExtText != null) && (userExtText.startsWith("00")))
	                        	{
		                        	userExtText = userExtText.replaceFirst("00","");
	                        	}

	                    		if (Session.addAppUser(userExtText))
	                    		{
	                    			usersEnabled++;		                    			
	                    		}
        		                Session.updateContact(activity, Long.valueOf(userExtText).longValue());		            	        				
	        				}
	        			}
	        			catch (NumberFormatException nfe)
	        			{
	        			}
	        		}
	        	}
        	}
        	catch (Exception e)
        	{
            	Session.logError(logTag, "Exception", e);
            	usersEnabled = -2;
        	}
        }
		return usersEnabled;
	}
    

    /**
     * Uploads only once AlreadyConfigured is set, and returns 200 whether anything was sent or a
     * URI or encoding error was logged; an IOException passes up to uploadContacts.
     */
    protected int sendIfConfigured() throws IOException
    {
        int status = 200;
        try
        {
            if (Settings2.getBoolean(SettingKey.AlreadyConfigured))
            {
            	sendContactsList();
            }
        } catch (URISyntaxException e)
        {
            Session.logError(logTag, "Bad URL", e);
        } catch (UnsupportedEncodingException uee)
        {
            Session.logError(logTag, "UnsupportedEncodingException", uee);
        }

        return status;
    }

    /**
     * Sends one request per slot. Static-resource mode makes a blocking HTTPS POST and parses the
     * reply before the next slot; otherwise each WebView post is queued on the UI thread and not
     * awaited.
     */
    protected void sendContactsList() throws IOException, URISyntaxException
    {
    	// A default locale string such as en_GB, sent both as lang and as Accept-Language.
    	String locale = (Locale.getDefault()).toString();
        String[] contact_list_array;
        String contact_list_string = "";
    	if (contactNumber != null)
    	{    		
    		contact_list_array = new String[1];
    		contact_list_array[0] = contactNumber;
    	}
    	else
    	{
    		contact_list_array = getContactNumbers();
    	}

        // A null array from getContactNumbers sends nothing, while an empty slot string is still
        // sent as an empty users value.
        if ((contact_list_array != null) && (contact_list_array.length != 0))
        {
	        long cli = Settings2.getLong(SettingKey.UserExt);
	        long pin = Settings2.getLong(SettingKey.UserPIN);
	        
	        // Target of the WebView posts; static-resource mode builds its own address in scope.
	        final URI uri = new URI("https", "", activationHost, activationPort,
	                contactsCheckerPage, "", "");

            boolean static_resource = activity.getResources().getBoolean(BoolRes.enable_static_resource);
            String scope = "https";
            String resourcePath = "";
            
            if (static_resource)
            {
                String staticHost = activity.getResources().getString(StringRes.static_resource_host);
                resourcePath = activity.getResources().getString(StringRes.contactChecker_resource);
                // With host "h", port 443 and path "/c", scope is "h:443/c", so new URL below
                // needs staticHost to carry the scheme.
                scope = staticHost + ":" + activationPort + resourcePath;
            }
	        
	        String notify_string = "0";
	        
	        if (notify)
	        	notify_string = "1";
	        for (int i = 0; i < contact_list_array.length; i++)
	        {
	        	contact_list_string = contact_list_array[i];

		        String values = "cli=" + String.valueOf(cli) + "&pin=" + 
		        				String.valueOf(pin) + "&lang="+ locale + "&notify=" 
		        				+ notify_string + "&users=" + contact_list_string;	        	
		        
		        if (static_resource)
		        {
		        	// In static mode the body holds only the number list; the user's ids travel in
		        	// the OHG-Custom and Authorization headers.
		        	values = contact_list_string;
		        }
		        
		        Session.logDebug(logTag, "Values: "+ contact_list_string);
		        final byte[] data = EncodingUtils.getBytes(values, "UTF-8");
		        
	        	if (static_resource)
	        	{
                    BufferedReader reader = null;
                    OutputStreamWriter wr = null;

	        		Session.logDebug(logTag, "Sending contacts list #" + (i + 1) + " of " + contact_list_array.length);
	        		
		            HttpsURLConnection httpsClient = (HttpsURLConnection) new URL(scope).openConnection();
		            try {

		        	httpsClient.setAllowUserInteraction(false); 
		        	httpsClient.setInstanceFollowRedirects(true); 
		        	httpsClient.setDoInput(true);  
		        	httpsClient.setDoOutput(true); 
		            httpsClient.setRequestMethod("POST"); 
		            int clientType = Settings2.getInt(SettingKey.DeviceID);
		            long userExt = Settings2.getLong(SettingKey.UserExt);
		            long userPIN = Settings2.getLong(SettingKey.UserPIN);
                    // The header value is brandName, DeviceID, UserExt and UserPIN joined by
                    // semicolons.
                    String ohgCustomValue = Session.brandName + ";" + clientType + ";" + userExt  + ";" + userPIN;
                    Speex speex = new Speex();
                    String authString = speex.getData() + ":" + speex.getInfo();
                    // The Basic credentials are the two Speex values joined by a colon,
                    // Base64-encoded in URL-safe form without line breaks.
                    String authStringEnc = Base64.encodeToString(authString.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		            
		            httpsClient.setRequestProperty ("Accept-Language", locale);
                    httpsClient.setRequestProperty ("Authorization", "Basic " + authStringEnc);
                    httpsClient.setRequestProperty("OHG-Custom", ohgCustomValue);
		            wr = new OutputStreamWriter(httpsClient.getOutputStream(),"UTF-8");
		            wr.write(values);

		            wr.close();

                    // A non-200 reply is read from the error stream, or as empty text when there
                    // is none, so parsing always gets a string; an empty one yields 0.
                    if (httpsClient.getResponseCode() == 200)
                    {
                        reader = new BufferedReader(new InputStreamReader(
                                httpsClient.getInputStream()));
                    }
                    else
                    {
                        reader = new BufferedReader(httpsClient.getErrorStream() != null
                                ? new InputStreamReader(httpsClient.getErrorStream()) : new StringReader(""));
                    }

		            StringBuffer sb = new StringBuffer();
		            String line = null;
		            // Read Server Response
		            while ((line = reader.readLine()) != null)
		            {
		                // Append server response in string
		                sb.append(line);
		            }

		            // The user count is discarded here, and this mode shows no result dialog.
		            parseContactCheckResponse(sb.toString());
		            } finally {
		            	// wr may already be closed; closing it again has no effect.
		            	if (wr != null) wr.close();
		            	if (reader != null) reader.close();
		            	httpsClient.disconnect();
		            }
		            
                    int k = i+1;
                    try
                    {
    		            // The settings sync animation is cleared only after the last slot;
    		            // NoClassDefFoundError is caught in case that activity class cannot be
    		            // loaded.
    		            if (k == contact_list_array.length)
                        activity.runOnUiThread(new Runnable() {
    				        public void run() {
    			            	try
    			            	{
    				        		SettingsMainActivity.clearSyncAnimation();
    			            	}
    			            	catch (java.lang.NoClassDefFoundError e)
    			            	{
    						        Session.logDebug(logTag, "Failed to stop animation. " + e);
    			            	}	       				        	
    				        }
    				    });
                    }
                    catch (Exception e)
                    {
                        Session.logDebug(logTag, "" + e);
                    }
	        	}
	        	else
	        	{
	        		// Final copies let the Runnable read the loop index and the array.
	        		final int currentNumber = i;
			        final String[] contact_list_arrayFinal = contact_list_array;
			        
			        
			        activity.runOnUiThread(new Runnable() {
			            public void run() {
			        			            
							// Each batch gets a fresh WebView that is never added to a layout;
							// JavaScript is enabled so the page text can be pushed back through
							// HTMLOUT.
							WebView m_webView = new WebView(activity);
					        m_webView.getSettings().setJavaScriptEnabled(true);
					        m_webView.addJavascriptInterface(new HtmlResultHandler(),
					        		"HTMLOUT");
					        m_webView.setWebViewClient(new WebViewClient() {
					            public void onPageFinished(final WebView view, String url)
					            {
					                // Pushes the loaded page's DOM into processHTML and then
					                // dismisses the progress dialog; the first page to finish
					                // hides it even while other batches are pending.
					                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					                
					                if ((activity != null) && (!activity.isFinishing()))
					                {
					            		activity.runOnUiThread(new Runnable() {
					            			public void run() {
				                                try
				                                {
					            			        if ((progressDialog != null)&&(progressDialog.isShowing())&&
					                							((activity != null) && (!activity.isFinishing())))  						        
					            			        {
										        		progressDialog.dismiss();
					                                }
				                                }
				                                catch (Exception e)
				                                {
                                                    Session.logError(logTag, "Exception when trying to dismiss dialog", e);
				                                }
					            			}});
					                }
					            }
					            
						    	@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon)
								{
									super.onPageStarted(view, url, favicon);
								}
					            
							    @Override
							    public boolean shouldOverrideUrlLoading(WebView view, String url)
							    {
					                //Don't allow open in external app
					            	Uri target = Uri.parse(url);
					            	// Only https links to activationHost load inside this WebView;
					            	// returning true stops every other link, which is dropped.
					            	if ("https".equalsIgnoreCase(target.getScheme())
					                		&& (activationHost != null)
					                		&& activationHost.equalsIgnoreCase(target.getHost()))
					                	view.loadUrl(url);
						    		
						    		return true;
							    }
					        });
					        
					        Session.logDebug(logTag, "Sending contacts list #" + (currentNumber + 1) + " of " + contact_list_arrayFinal.length);
					        m_webView.setContentDescription("application/x-www-form-urlencoded");
					        // Sends data as the POST body to the checker page.
					        m_webView.postUrl(uri.toASCIIString(), data);
					        if ((!ActivityIsNull())&&(!GetActivity().isFinishing()))
			        		{
						        if ((activity != null) && (!activity.isFinishing()))
						        {				        	
									activity.runOnUiThread(new Runnable() {
					        			public void run() {
							        		// The dialog is shown after the post starts, and only
							        		// when showProgress was requested.
							        		if ((progressDialog != null)&&(showProgress == true))
							        		{							            	
							            		progressDialog.show();
							        		}
					        		}});	
						        }
			        		}
			            }});
	        		
	        	}
	        	// Runs once per slot right after sending; in WebView mode the animation stops
	        	// before the reply arrives, and processHTML stops it again.
	        	stopRefreshAnimation();
	        }
        }
    }
	
	/**
	 * Casts the executor arguments to String[] and returns the Integer status that onPostExecute
	 * and onCancelled cast back.
	 */
	@Override
	protected Object doInBackground(Object[] params)
	{
		return uploadContacts((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		finishTask((Integer)result);
	}
	
	@Override
	protected void onCancelled(Object result) {
		finishCancelled((Integer)result);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
}
