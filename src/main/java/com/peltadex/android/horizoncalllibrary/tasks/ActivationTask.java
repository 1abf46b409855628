/*
 * Runs the activation request for a registration code and phone number, and turns the reply into
 * stored provisioning settings. GetPostData builds a one-object request body from the entered
 * number and stored device details. ParseJSONArray walks the reply, and on a "Success" result it
 * passes the returned node, device, credentials and coordinates to storeProvisionedSettings. When
 * isShrinkWrapped is set, no server fields are read: settings are filled with local defaults and a
 * generated code, and the registration code must then pass verifyPin before the device is marked
 * configured. onPostExecute then records the country and area code and starts contact and group
 * checks, or it shows an error dialog.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.reply.AdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;

import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationTask extends RestfulRequestTask
{
	private final String logTag = ActivationTask.class.getName();

	protected String registrationCode; 
	protected String countryCode;
	protected String phoneNumber; 

	/**
	 * This field is static, so the text set while parsing one reply is shared by all instances. It
	 * is what onPostExecute shows for any result other than 200 and -2.
	 */
	protected static String message = Strings.defaultActivationMessage;
    
    /**
     * Both values are read once, when the class loads, so AppContext must already hold a context
     * by then.
     */
    protected final static String activatePageTitle = AppContext.getContext().getResources().getString(ResourceIds.StringRes.activate_page);
    protected final static boolean registerWithDocumentNumber = AppContext.getContext().getResources().getBoolean(ResourceIds.BoolRes.Preference_Register_With_Document_Number);
    
	public ActivationTask(Activity activity, String registrationCode, String countryCode, String phoneNumber) 
	{
		super(activity, activatePageTitle, "", true);
		this.registrationCode = registrationCode; 
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber; 
	}
	
	/**
	 * Sends the document id on a new single-thread executor and returns true at once, without
	 * waiting for the request. The background job sets the pending refresh reason and reloads
	 * state only after send returns. shutdown lets the submitted job finish and then frees the
	 * thread.
	 */
	private boolean submitDocumentId(final String documentId){
		ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
	    exec.submit(new Callable<Integer>(){ 
	        @Override
	        public Integer call(){
	            AdminNodeRequest req = new AdminNodeRequest(RequestType.SubmitDocumentId, documentId);
	            req.send();
                RegistrationTask.setPendingRefreshReason(AnalyticsEvent.Activation);
                AppContext.reloadState();
                
	            return 200;
	        }
	    });
		exec.shutdown();
		return true;
	}
	
	/**
	 * Sends the PIN check for the given number on a background thread and blocks on future.get
	 * until it finishes. The answer is the first reply message, or "No Response" when there is no
	 * result or no messages. Only a first message equal to "Valid" gives true. An execution
	 * failure or an interruption gives false, and an interruption also restores the thread's
	 * interrupt flag.
	 */
	private boolean verifyPin(final String pin, final long cli){
		ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
	    Future<String> future = exec.submit(new Callable<String>(){ 
	        public String call(){
	            AdminNodeRequest req = new AdminNodeRequest(RequestType.VerifyPin, String.valueOf(cli), pin);
	            req.send();
	         
	            return req.getResult() != null && req.getResult().getMessages() != null && req.getResult().getMessages().size() > 0 ? req.getResult().getMessages().get(0) : "No Response";
	        }
	    });
		exec.shutdown();
        try {
			return future.get().equals("Valid");
		} 
		catch (ExecutionException e) {	        
	        Session.logException(logTag, "Exception executing DbAdmin request. ", e);
		} 
		catch (InterruptedException e){ Thread.currentThread().interrupt(); }

        return false;
	}
	
	
	private static Random random = new Random();
	/**
	 * Builds "A" followed by nine random decimal digits, for example A042917365. One static Random
	 * serves every instance.
	 */
	private String generateActivationCode() 
	{
		int length = 9;
        char[] identifier = new char[length];
        for (int i = 0; i < identifier.length; i++) 
        {
            identifier[i] = (char) ('0' + random.nextInt(10));
        }
        return "A" + new String(identifier);      
	}
	
	@Override
	protected JSONArray GetPostData() throws JSONException 
	{
		JSONObject responseObject = new JSONObject();
		int downloadToken = Settings2.getInt(SettingKey.DownloadToken);
		
		String deviceInfo = ReplyParser.getDeviceInfo();
		
		// The number is a plain concatenation: country code "1" and number "5551234567" give
		// "15551234567". Text that is not a valid long, such as a number with a plus sign, a null
		// part or more than 19 digits, leaves the value sent at 0.
		String phoneNumberString = this.countryCode + this.phoneNumber;
		
		long phoneNumberLong = 0;
		try
		{
			phoneNumberLong = Long.valueOf(phoneNumberString);
		}
		catch(NumberFormatException e)
		{
			Session.logDebug(logTag, "Invalid long for JSON param");
		}
	  		
		// String.valueOf turns a null registration code into the text "null" rather than failing.
		responseObject.put("RegistrationCode", String.valueOf(this.registrationCode));
		// The phone number is sent as the decimal text of the parsed long, so leading zeros are
		// dropped and an unparsable number is sent as "0".
		responseObject.put("PhoneNumber", String.valueOf(phoneNumberLong));
		responseObject.put("DownloadToken", downloadToken);
		responseObject.put("TerminalType", 0);
		responseObject.put("DeviceInfo", deviceInfo);
		responseObject.put("BrandName", Session.brandName);
	
		JSONArray array = new JSONArray();
		array.put(responseObject);        	
		
		
		return array;
	}
	
	@Override
	protected int ParseJSONArray(JSONArray jsonArray) throws JSONException 
	{
		// Each object is handed to the single-object overload, but its return code is ignored;
		// this method returns 200 unless a JSONException is thrown.
		for (int i = 0; i < jsonArray.length(); i++) 
		{
		    JSONObject jsonObj = jsonArray.getJSONObject(i);
		    ParseJSONArray(jsonObj);
		}
		return 200;
	}
	
	@Override
	protected int ParseJSONArray(JSONObject jsonObj) throws JSONException 
	{
		Object obj = null;
		
		String result = "";
		// Result and Message are read only outside shrink-wrapped mode. In that mode result stays
		// empty, so the Success branch below is never taken.
		if(!this.isShrinkWrapped)
		{
			// A missing Result key throws JSONException out of the method. A missing or non-string
			// Message is only logged and leaves message null.
			result = (String) jsonObj.get("Result");
			message = null;
			try
			{
				obj = jsonObj.get("Message");
				message = (String) obj;
			}
			catch(Exception e)
			{
				Session.logException(logTag, "Null message", e);			
			}
		}
		
		long cli = 0;
		long pin = 0;
		int creditBalance = 0;
		String terminalId = ""; 
		long billingId = 0;
		long secKey1 = 0;
		long secKey2 = 0;
		long secKey3 = 0; 
		int nodeId = 0; 
		int deviceId = 0; 
		String cordX = ""; 
		String cordY = "";
		int nodeBasePort = 0;
		boolean usesGlobalPhoneCredit = false;
		long phoneNumberLong = 0;
		
		
		// Every field is required here; any missing key makes its getter throw JSONException
		// before anything is stored.
		if(result.equalsIgnoreCase("Success"))
		{
			cli = (Long) jsonObj.getLong("Cli");
        	pin = (Long) jsonObj.getLong("Pin"); 
            creditBalance = (Integer) jsonObj.getInt("CreditBalance"); 
            terminalId = jsonObj.getString("TerminalId");
            billingId = (Long) jsonObj.getLong("BillingId"); 
            secKey1 = (Long) jsonObj.getLong("SecKey1"); 
            secKey2 = (Long) jsonObj.getLong("SecKey2"); 
            secKey3 = (Long) jsonObj.getLong("SecKey3"); 
            nodeId = (Integer) jsonObj.getInt("NodeId"); 
            deviceId = (Integer) jsonObj.getInt("DeviceId");
            cordX = jsonObj.getString("CordX"); 
            cordY = jsonObj.getString("CordY"); 
            nodeBasePort = (Integer) jsonObj.getInt("NodeBasePort"); 
            usesGlobalPhoneCredit = jsonObj.getBoolean("GPC");
            phoneNumberLong = jsonObj.getLong("PhoneNumber");
            
            storeProvisionedSettings(nodeId, deviceId, cli, pin, creditBalance, terminalId, billingId, secKey1, secKey2, secKey3, nodeBasePort, cordX, cordY, usesGlobalPhoneCredit, phoneNumberLong);	
		}
		else
		{
			// Shrink-wrapped builds provision locally with default settings
			if(isShrinkWrapped)
	        {
				try
				{
					// If reading the stored number as a string throws ClassCastException, it is
					// read again with getLong. When parsing fails, the number stays 0.
					phoneNumberLong = Long.valueOf(Settings2.getString(SettingKey.PhoneNumber));
				}
				catch(NumberFormatException e)
				{
					Session.logDebug(logTag, "Invalid long for JSON param");
				}
				catch(ClassCastException e)
				{
					try
					{
						phoneNumberLong = Settings2.getLong(SettingKey.PhoneNumber);
					}
					catch(NumberFormatException e2)
					{
						Session.logDebug(logTag, "Invalid long for JSON param (getLong)");
					}
				}
				
				String activationCode = generateActivationCode();
				// These are local defaults: node 1, the phone number reused as cli, the generated
				// code as terminal id, base port 3010 and coordinates "0.0".
				storeProvisionedSettings(1, 0, phoneNumberLong, 0, 0, activationCode, 0, 0, 0, 0, 3010, "0.0", "0.0", false, phoneNumberLong);
	        }
			else
			{
				// With no message to show, the result is -2, which onPostExecute turns into the
				// server error dialog. Otherwise the message is shown and control falls through to
				// return 200.
				if(message == null)
					return -2;
				
				ShowMessageWithOk(message);
	        }
		}
		
		// Outside shrink-wrapped mode, 200 is returned for any reply that reaches this point. In
		// shrink-wrapped mode the registration code is checked as a PIN for the phone number, and
		// only a "Valid" answer marks the device configured.
		if(!this.isShrinkWrapped)
		{
			return 200;
		}
		else if(verifyPin(this.registrationCode, phoneNumberLong))
		{
			markConfigured();
			return 200;
		}
		else
		{
			return -2;
		}
		
	}

	/**
	 * Writes the node hosts, credentials and fixed client defaults to Settings2, then either
	 * submits the stored document number or reloads app state directly, depending on
	 * registerWithDocumentNumber. Returns 200 on success. Returns -2 if a NumberFormatException or
	 * any other IllegalArgumentException escapes, in which case some settings may already have
	 * been written.
	 */
	protected int storeProvisionedSettings(long nodeId, int deviceId, long cli, long pin, int creditBalance, String terminalId, long billingId, long secKey1, long secKey2, long secKey3, int nodeBasePort, String cordX, String cordY, boolean usesGlobalPhoneCredit, long phoneNumberLong)
	{
		try
		{
			AppState.serverIp = NodeAddresses.getNodeHost(nodeId);
			AppState.serverIpFailover = NodeAddresses.getFailoverNodeHost(nodeId);
	        Settings2.set(SettingKey.NodeID, nodeId);
	        Settings2.set(SettingKey.DeviceID, deviceId);
	        Settings2.set(SettingKey.UserExt, cli);
	        Settings2.set(SettingKey.UserPIN, pin);
	        Settings2.set(SettingKey.TerminalID, terminalId);
	        Settings2.set(SettingKey.BillingID, billingId);
	        Settings2.set(SettingKey.TerminalPin1, secKey1);
	        Settings2.set(SettingKey.TerminalPin2, secKey2);
	        Settings2.set(SettingKey.TerminalPin3, secKey3);
	        Settings2.remove(SettingKey.IsV2);
	        Settings2.set(SettingKey.IsV2,true);
	        Settings2.set(SettingKey.UserCID, 0L);
	        Settings2.set(SettingKey.UserDIDList, "");
	        Settings2.set(SettingKey.CaptureSMS, true);
	        Settings2.set(SettingKey.ShowMessagePreview, true);
	        Settings2.set(SettingKey.SendTypingAndSeen, true);
	        Settings2.set(SettingKey.SendTypingAndSeenSet, true);
	        Settings2.set(SettingKey.RejoinPause, 2);
	        Settings2.set(SettingKey.SendReceivedDelta, 60000);	       
	        Settings2.set(SettingKey.UsesGlobalPhoneCredit, usesGlobalPhoneCredit);
	        Settings2.set(SettingKey.PhoneNumber, phoneNumberLong);
	        Settings2.set(SettingKey.ServerIP, AppState.serverIp);
	        Settings2.set(SettingKey.ServerIPFailover, AppState.serverIpFailover);	
	        Settings2.set(SettingKey.IsWebClientEnabled, false);
	        // A positive port from the reply is kept. Zero or a negative value falls back to 3010,
	        // the same port the shrink-wrapped path passes.
	        if(nodeBasePort > 0)
	        {	        	
		        try
				{
	        		Settings2.set(SettingKey.BasePort, nodeBasePort);					
				}
				catch(NumberFormatException e)
				{	
					Session.logException(logTag, "Base Port was not an integer", e);
					Settings2.set(SettingKey.BasePort, 3000);
				}        
	        }
	        else
	        {	        	
	        	Settings2.set(SettingKey.BasePort, 3010);
	        }
	        // Coordinates arrive as text. A parsable value is stored as a float, so "51.5" becomes
	        // 51.5f; an unparsable value stores 0; a null value leaves the setting untouched.
	        if (cordX != null) 
	        {
	        	 try
	 			{
	 	        	float cordXFloat = Float.parseFloat(cordX);
	 	        	Settings2.set(SettingKey.GPSLatitude, cordXFloat);  
	 			}
	 			catch(NumberFormatException e)
	 			{
	 			    Settings2.set(SettingKey.GPSLatitude, 0f);
	 			}
			}
	        if (cordY != null) 
	        {
	        	try
				{
	        		float cordYFloat = Float.parseFloat(cordY);	        	
	    	        Settings2.set(SettingKey.GPSLongitude, cordYFloat);
				}
				catch(NumberFormatException e)
				{
				    Settings2.set(SettingKey.GPSLongitude, 0f);
				}
	        }  
	        				
			// Both branches end with the refresh reason set and state reloaded. With a document
			// number this happens later, on the background thread, after the request is sent.
			if(registerWithDocumentNumber)
			{
				submitDocumentId(Settings2.getString(SettingKey.DocumentNumber));
			}
			else
			{
                RegistrationTask.setPendingRefreshReason(AnalyticsEvent.Activation);
				AppContext.reloadState();
			}
			
			
			// Shrink-wrapped mode marks the device configured only after verifyPin succeeds in
			// ParseJSONArray, so it is skipped here.
			if(!this.isShrinkWrapped)
			{
				markConfigured();
			}
			
			return 200;
		}
		catch (NumberFormatException e)  
		{
			Session.logDebug(logTag, "Invalid parameter format. Auto-provision failed.");
			return -2;
		}
		catch(IllegalArgumentException e)
		{
			
		}	
		
		return -2;
	}
	
	protected void onProvisioned()
	{		
	}
	
	/**
	 * Sets AlreadyConfigured before calling the onProvisioned hook, which is empty here so that
	 * subclasses can override it.
	 */
	protected void markConfigured()
	{
		Settings2.set(SettingKey.AlreadyConfigured, true);
		onProvisioned();
	}
		
	@Override
	protected void onPostExecute(final Integer result) 
	{			
		super.onPostExecute(result);

		// Only a 200 result stores the country code. For country code 1 the first three digits of
		// the number are saved as the area code, so "4155550100" gives 415. parseInt or substring
		// throws if either value is not numeric or the number has fewer than three characters.
		if(result == 200)
		{
            if (StringUtils.isNotEmpty(this.countryCode) && StringUtils.isNotEmpty(this.phoneNumber))
            {
            	int countryCodeValue = Integer.parseInt(this.countryCode);

            	Settings2.set(SettingKey.CountryCode, countryCodeValue);
            	
            	if (countryCodeValue == 1)
            	{
            		int areaCode  = Integer.parseInt(this.phoneNumber.substring(0,3));
            		Settings2.set(SettingKey.AreaCode, areaCode);	
            	}
            }   
            
            // Contact and group membership checks start only for server-provisioned devices, and
            // they use the current app activity rather than this task's activity.
            if(!isShrinkWrapped)
	        {
            	BulkContactCheckerTask bulkContactCheckerTask = new BulkContactCheckerTask(AppContext.currentActivity, false, false, null);            
	            bulkContactCheckerTask.Execute(new String[0]);   	            
	            
	            GroupMembershipsCheckerTask groupMembershipsCheckerTask = new GroupMembershipsCheckerTask(AppContext.currentActivity, false);
	            groupMembershipsCheckerTask.Execute(new String[0]);	
	        }										
		}
		else if(result == -2)
		{
			// A -2 result shows the generic server error, and any other result shows the stored
			// message text. No dialog is shown when the activity is null or finishing.
			if(this.activity != null && !this.activity.isFinishing())
			{
				new BaseDialog(this.activity, "", Error_Server_Error).show3();
			}
		}
		else
		{
			if(this.activity != null && !this.activity.isFinishing())
			{
				new BaseDialog(this.activity, "", message).show3();
			}
		}
	}
}
