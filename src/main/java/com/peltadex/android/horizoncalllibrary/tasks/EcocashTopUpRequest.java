/*
 * Sends an Ecocash top-up for a given amount as a signed path query to the top-up endpoint, then
 * shows the server's reply in a dialog. The constructor builds the query. SendWebRequest turns it
 * into an HTTPS URI, posts GetPostData and hands the reply to ParseResponse, which reaches the
 * ParseJSONArray overloads. The per-object parser stores the server text in the shared static
 * lastMessage. onPostExecute reads it back and picks the dialog text from the integer result.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the RESTful service in a background thread.
 * <p/>
 */
public class EcocashTopUpRequest extends RestfulRequestTask
{

    /**
     * Static, so the last message is shared by every instance and survives between requests; it
     * starts as the default top-up text.
     */
    protected static String lastMessage = Strings.topUpDefaultMessage;

    /**
     * Read once when the class loads, so the application context must be available before this
     * class is first used.
     */
    protected static final String topupEndpoint = AppContext.getContext().getResources().getString(
            ResourceIds.StringRes.topup_endpoint);
    /**
     * Taken from RegisterTask's class name, so log entries from this class appear under that tag.
     */
    private final String logTag = RegisterTask.class.getName();

    public EcocashTopUpRequest(Activity activity, String amount)
    {
        // The query is passed as null here and filled in on the next line, because building it
        // needs the amount and the signature.
        super(activity, topupEndpoint, null, true);
        this.RESTfulQuery = buildRequestQuery(amount);
    }

    @Override
    protected JSONArray GetPostData() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("", "");

        JSONArray mAuthJSONArray = new JSONArray();
        mAuthJSONArray.put(jsonObject);
        return mAuthJSONArray;
    }

    @Override
    protected int ParseJSONArray(JSONArray response) throws JSONException
    {
        // Each element is handled by the single-object overload, whose return value is discarded,
        // so this method returns 200 whenever nothing throws.
        for (int n = 0; n < response.length(); ++n)
        {
            HashMap<String, String> returnVal = new HashMap<String, String>();
            JSONObject jsonObject = response.getJSONObject(n);
            ParseJSONArray(jsonObject);
        }

        return 200;
    }

    @Override
    protected int ParseJSONArray(JSONObject response) throws JSONException
    {
        // Data represents a single object from the JSONArray
        String Result = (String) response.get("Result");
        try
        {
            // If Message is missing or not a string, the exception is caught and lastMessage is
            // reset to the default text.
            lastMessage = (String) response.get("Message");
        }
        catch (Exception ex)
        {
            lastMessage = Strings.topUpDefaultMessage;
            Session.logError(logTag, "Null message", ex);
        }
        // Result is compared without regard to case, so "SUCCESS" or "pending" match too, and each
        // of the three branches shows the same lastMessage text.
        if (Result.equalsIgnoreCase("Success"))
        {
            ShowMessageWithOk(lastMessage);
        }
        else if (Result.equalsIgnoreCase("Pending"))
        {
            ShowMessageWithOk(lastMessage);
        }
        else
        {
            if (lastMessage == null)
            {
                return -2;
            }
            ShowMessageWithOk(lastMessage);
        }

        return 200;
    }

    @Override
    protected int SendWebRequest() throws IOException, URISyntaxException, JSONException
    {
        String jsonResponse = "";
        // The path is RESTfulPage followed by RESTfulQuery, with no query string or fragment;
        // toASCIIString percent-encodes any non-ASCII characters, for example in the brand name.
        URI myUri = new URI("https", null, RestfulHost, ActivationPort, RESTfulPage + RESTfulQuery, null, null);
        JSONArray mngData = GetPostData();

        // When isShrinkWrapped is set, no request is made and an empty string is passed to
        // ParseResponse.
        if (!isShrinkWrapped)
        {
            jsonResponse = MakeRequest(myUri.toASCIIString(), mngData);
        }
        Session.logDebug(logTag, "JSON reply" + jsonResponse);
        return ParseResponse(jsonResponse);
    }

    /**
     * Builds the path in a fixed order and signs it before the type prefix is added. With
     * extension 1234, PIN 5678, brand B, amount 10 and terminal T1, the signed text is
     * cli/1234/pin/5678/brandname/B/lang/En_GB/amount/10/tid/T1. The signature is appended
     * straight after it, and the result then starts with /type/ecocash/. Changing the order or
     * adding the prefix before signing changes the text the signature covers.
     */
    protected String buildRequestQuery(String amount)
    {
        String queryText = "";
        queryText += "cli/";
        queryText += Settings2.getLong(SettingKey.UserExt);
        queryText += "/pin/";
        queryText += Settings2.getLong(SettingKey.UserPIN);
        queryText += "/brandname/";
        queryText += Session.brandName;
        queryText += "/lang/";
        queryText += "En_GB";
        queryText += "/amount/";
        queryText += amount;
        queryText += "/tid/";
        queryText += Settings2.getString(SettingKey.TerminalID);
        String signature = GenerateSignature(queryText);
        queryText += signature;
        queryText = "/type/ecocash/" + queryText;
        return queryText;

    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        // 200 and any unlisted code show lastMessage, -2 shows the server error text and -1 the
        // network error text; each dialog is skipped when the activity is gone or finishing.
        if (result == 200)
        {
            if (activity != null && !activity.isFinishing())
            {
                BaseDialog useDialog = new BaseDialog(activity, "", lastMessage);
                useDialog.show3();
            }
        }
        else if (result == -2)
        {
            if (activity != null && !activity.isFinishing())
            {
                BaseDialog useDialog = new BaseDialog(activity, "", Error_Server_Error);
                useDialog.show3();
            }

        }
        else if (result == -1)
        {

            if (activity != null && !activity.isFinishing())
            {
                BaseDialog useDialog = new BaseDialog(activity, "", Error_Network_Error);
                useDialog.show3();
            }

        }
        else
        {
            if (activity != null && !activity.isFinishing())
            {
                BaseDialog useDialog = new BaseDialog(activity, "", lastMessage);
                useDialog.show3();
            }
        }
    }
}
