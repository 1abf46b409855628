/*
 * Redeems a voucher code for credit through a REST call. The constructor builds a signed path
 * query from the user's settings and the code. SendWebRequest posts a one-element placeholder JSON
 * array to it and parses the reply. Each reply object's Result, Message and Value decide whether
 * credit is added, and onPostExecute picks the final dialog from the result code. The static
 * message is shared, and the last reply that set it is what the dialog shows.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.os.Message;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.VoucherTopUpActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppState;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherTopUpRequest extends RestfulRequestTask {
	

	private final String logTag = RegisterTask.class.getName();




	/**
	 * Static, so it keeps the text of the most recent reply that had a Message field, across
	 * instances.
	 */
	protected static String message = Strings.voucherDefaultMessage;
	

	/**
	 * Read once when the class loads, so the application context must already be available by
	 * then.
	 */
	protected static final String topUpEndpoint = AppContext.getAppContext().getResources().getString(R.string.topup_endpoint);

	public VoucherTopUpRequest(Activity a, String voucherCode) {
		super(a, topUpEndpoint, null, true);
		RESTfulQuery = buildRequestQuery(voucherCode);
		


	}


	@Override
	protected JSONArray GetPostData() throws JSONException {

		  JSONObject j = new JSONObject() ;
		  // The body is a single object with an empty key and an empty value; the voucher details
		  // travel only in the path.
		  j.put("", "");
		  
		  JSONArray array = new JSONArray();	
		  array.put(j);	  
		  return array;  
	}

	
	@Override
	protected int ParseJSONArray(JSONArray msgList) throws JSONException {
		// The per-object return value, including -2, is not kept, so this method returns 200 for
		// any array.
		for (int i = 0; i < msgList.length(); ++i) {
			HashMap<String, String> map = new HashMap<String, String>();
			JSONObject msg = msgList.getJSONObject(i);
			ParseJSONArray(msg);
			
		}

		return 200;
	}


	@Override
	protected int ParseJSONArray(JSONObject msg) throws JSONException {
		

		// Result is read outside the try, so a missing Result throws JSONException to the caller.
		String status = (String) msg.get("Result");
		float topup;
		try {
			if (msg.has("Message"))
				message =  (String) msg.get("Message");
			// A missing or non-numeric Value falls to the catch and sets topup to 0. Any Message
			// read just before still stands.
			topup = (float) msg.getDouble("Value");

			
		}
		catch(Exception e) {
			Session.logError(logTag, "Null message or invalid denomination", e);
			topup = 0;
		}
		

		// -2 comes back only when the status is not Success and message is null at this point.
		if (status.equalsIgnoreCase("Success")) {
			
			addCreditAndNotify(topup);
			ShowMessageWithOk(message);

		} else if(message != null) {
			
			ShowMessageWithOk(message);
			
		}
		else
		{
			return -2;
		}

		return 200;
	}
	
	
	@Override
	protected int SendWebRequest() throws IOException, URISyntaxException,
			JSONException  {

		int reply = -1;
		
		URI uri = new URI("https", null, RestfulHost, ActivationPort, RESTfulPage+RESTfulQuery, null, null);
		String msgData="";
		JSONArray array;
		array = GetPostData() ;
	
		// When isShrinkWrapped is true no request is made and an empty string is parsed.
		if(!isShrinkWrapped) {
			msgData = MakeRequest(uri.toASCIIString(), array);
		}

		Session.logDebug(logTag,"JSON reply"+ msgData);

		reply = ParseResponse(msgData);

		return reply;
	}
	
	
	protected String buildRequestQuery(String voucherCode) {
		String query ="";
		long cli =  Settings2.getLong(SettingKey.UserExt);
		long pin = Settings2.getLong(SettingKey.UserPIN);
		String brandname = Session.brandName;
		String lang = Locale.getDefault().toString();
		String terminalid = Settings2.getString(SettingKey.TerminalID);
		
		// With cli 123, pin 4567, brand B, lang en_US, code ABC and tid T this gives
		// "cli/123/pin/4567/brandname/B/lang/en_US/vouchercode/ABC/tid/T". The signature is
		// appended directly and a leading "/" is added.
		query += "cli/" +cli + "/pin/" +pin + "/brandname/" +brandname + "/lang/"+lang +"/vouchercode/"+voucherCode +"/tid/"+terminalid;	  
		
		
		query+=GenerateSignature(query);
		
		
		query ="/"+query;
		
		return query;
	}
	

	protected void notifyUi()
	{
		Message msg = new Message();
		// Sends an empty message to the activity's static handler, which must already be set.
		VoucherTopUpActivity.clearCodeHandler.sendMessage(msg);
	}

	protected void addCreditAndNotify(float topup)
	{
		Message msg = new Message();
		// The top-up is added to the current balance and the sum is stored times 100: a balance of
		// 10 plus a top-up of 5 stores 1500.
		float balance  = AppState.AppSettings.getCreditBalance();
		balance+=topup;
		AppState.AppSettings.setCreditBalance(balance*100);
		msg.obj = AppState.AppSettings.getCreditBalanceText();
		VoucherTopUpActivity.statusHandler.sendMessage(msg);
		
		notifyUi();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// 200 shows the last message, -2 a server error, -1 a network error, and any other code
		// the last message again. Each dialog is shown only while the activity is not finishing.
		if (result == 200 ) {
			if(activity != null && !activity.isFinishing())
				new BaseDialog(activity, "", message).show3();

		}
		else if(result == -2) {
			if(activity != null && !activity.isFinishing())
				new BaseDialog(activity, "", Error_Server_Error).show3();

		}
		else if(result==-1) {
			if(activity != null && !activity.isFinishing()) 
				new BaseDialog(activity, "", Error_Network_Error).show3();
		}
		else {
			if(activity != null && !activity.isFinishing()) 
				new BaseDialog(activity, "", message).show3();
		}
	}


}
