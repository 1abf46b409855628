/*
 * Requests a top-up of a given amount from a REST endpoint and reacts to the JSON reply. The
 * constructor builds a signed request path, and SendWebRequest posts a placeholder JSON array to
 * it and passes the reply to the inherited ParseResponse. The ParseJSONArray overrides turn each
 * reply object into a status: they show its message, or for a redirect open WebViewActivity with a
 * transaction code and return 300. onPostExecute then picks the dialog from the final status.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.WebViewActivity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopUpTask extends RestfulRequestTask
{
	private final String logTag = TopUpTask.class.getName();

    /**
     * Shared by all instances: it starts as Strings.topUpMessage and is replaced by each reply's
     * Message, so onPostExecute shows the text of the latest reply.
     */
    protected static String message = Strings.topUpMessage;

    /**
     * Resolved when the class is first loaded, so AppContext must already hold a context by then.
     */
    protected final static String topupEndpoint = AppContext.getContext().getResources().getString(StringRes.topup_endpoint);
    
    public TopUpTask(Activity activity, String amount)
    {
        super(activity, topupEndpoint, null, true);
        RESTfulQuery = buildRequestPath(amount);
    }

    @Override
    protected JSONArray GetPostData() throws JSONException
    {
        // The post body is a one-element array holding an object with an empty key and value; the
        // request data travels in the path.
        JSONObject json = new JSONObject();
        json.put("", "");
        JSONArray jsonPostData = new JSONArray();
        jsonPostData.put(json);
        return jsonPostData;
    }

    @Override
    protected int ParseJSONArray(JSONArray retrievedArray)
            throws JSONException
    {

        // A Redirect's 300 is passed on through this overload; other element results give 200.
        int length = retrievedArray.length();
        // Stops at the first element whose parse gives 300, so no element after a redirect is
        // processed.
        for (int i = 0; i < length; i++)
        {
            Map<String, String> contactsAuthentication = new HashMap<String, String>();
            JSONObject jsonContactAuthenticationDetails = retrievedArray
                    .getJSONObject(i);

            int returnValue = ParseJSONArray(jsonContactAuthenticationDetails);
            if (returnValue == 300)
                return 300;
        }
        return 200;
    }

    

    @Override
    protected int ParseJSONArray(JSONObject jsonOb) throws JSONException
    {
        String result = (String) jsonOb.get("Result");
        
        try
        {
        	// A missing Message throws, is logged, and leaves the previous message text in place.
        	message = (String) jsonOb.get("Message");
        }
        catch (Exception e)
        {
        	Session.logError(logTag, "Null message", e);
        }
        if (result.equalsIgnoreCase("Success"))
        {
        	ShowMessageWithOk(message);
        }
        
        else if (result.equalsIgnoreCase("Pending"))
        {
        	ShowMessageWithOk(message);
        }
        else if (result.equalsIgnoreCase("Redirect"))
        {
        	// A redirect opens WebViewActivity on RedirectUrl with Transaction_Code=<code> as its
        	// post parameter, set through static setters before startActivity.
        	String url = (String) jsonOb.get("RedirectUrl");
        	String code = (String) jsonOb.get("TransactionCode");
        	//Launch web intent
        	String script[] = new String[1];
        	script[0] = "Transaction_Code=" + code;        	
            Intent webViewIntent = new Intent(activity, WebViewActivity.class);
			
			WebViewActivity.setUrl(url);
			WebViewActivity.setPostParams(script);
			WebViewActivity.setSaveFormData2(false);
			activity.startActivity(webViewIntent);

			return 300;
        }
        else
        {
    		// An unknown result returns -2 only when no message text exists at all; otherwise the
    		// message is shown and 200 is returned.
    		if (message == null)
    			return -2;
    		else
    			ShowMessageWithOk(message);
        }
        return 200;
    }

    @Override
    protected int SendWebRequest() throws IOException, URISyntaxException,
            JSONException
    {

        final URI uri = new URI("https", null, RestfulHost, ActivationPort,
                RESTfulPage + RESTfulQuery, null, null);
        JSONArray results = GetPostData();
        String jsonResults = "";

        // When isShrinkWrapped is set, no request is made and an empty reply is parsed.
        if (!isShrinkWrapped)
        {
            jsonResults = MakeRequest(uri.toASCIIString(), results);
        }
        
        Session.logDebug(logTag, "JSON reply" + jsonResults);
        return ParseResponse(jsonResults);
    }

    protected String buildRequestPath(String amount)
    {
        // With ext 1001, pin 1234, brand B, amount 10 and terminal T this gives
        // cli/1001/pin/1234/brandname/B/lang/En_GB/amount/10/tid/T, before the signature is
        // appended and /type/cashu/ is prefixed.
        String topupRequestPath = "cli/"
                + Settings2.getLong(SettingKey.UserExt) + "/pin/"
                + Settings2.getLong(SettingKey.UserPIN) + "/brandname/"
                + Session.brandName + "/";
        
        topupRequestPath += "lang/En_GB/";
        
        topupRequestPath += "amount/" + amount + "/";
        
        topupRequestPath += "tid/" + Settings2.getString(SettingKey.TerminalID);

        //Sign the URL
        String signatureString = GenerateSignature(topupRequestPath);
        topupRequestPath += signatureString;
        
        // The prefix is added after signing, so the signature covers only the part from cli/
        // onward.
        topupRequestPath = "/type/cashu/" + topupRequestPath;
        
        return topupRequestPath;
    }

    /**
     * Status 300 shows nothing because the redirect already opened a screen; -2 and -1 show the
     * server and network errors; every other status shows the current message.
     */
    @Override
    protected void onPostExecute(Integer result)
    {
    	super.onPostExecute(result);
		// 200 shows the message only while the activity is present and not finishing.
		if (result == 200)
		{
			if (activity != null)
				if (!activity.isFinishing())
				{
			        BaseDialog v=new BaseDialog(activity, "", message);
			        v.show3();
				}
		}
		else if (result == -2)
		{
			if (activity != null)
				if (!activity.isFinishing())
				{
			        BaseDialog v=new BaseDialog(activity, "", Error_Server_Error);
			        v.show3();
				}
		}
		else if (result == -1)
		{
			if (activity != null)
				if (!activity.isFinishing())
				{
			        BaseDialog v=new BaseDialog(activity, "", Error_Network_Error);
			        v.show3();
				}
		}
		else if (result != 300)
		{
			if (activity != null)
				if (!activity.isFinishing())
				{
			        BaseDialog v=new BaseDialog(activity, "", message);
			        v.show3();
				}
		}
    }

}
