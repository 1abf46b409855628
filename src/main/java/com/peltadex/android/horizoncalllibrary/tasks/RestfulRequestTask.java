/*
 * Sends a JSON POST over HTTPS to the RESTful host and port on a worker thread and converts the
 * reply into an integer status. doInBackground calls PostData, which runs SendWebRequest. That
 * method builds the URI, takes the body from the subclass's GetPostData, sends it through
 * MakeRequest and passes the reply to ParseResponse, which calls one of the subclass's
 * ParseJSONArray overloads. PostData maps exceptions to the negative ERROR_ codes. In
 * shrink-wrapped builds no request is sent and the parser receives an empty JSONObject. The
 * progress dialog and the ShowProgress flag are static, so all instances share them.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RestfulRequestTask extends BaseActivityTask<String, String, Integer> {
    private final String logTag = RestfulRequestTask.class.getName();
    /**
     * Read once when the class loads, so AppContext must already hold a context before this class
     * is first used.
     */
    protected final static boolean isShrinkWrapped = AppContext.getContext().getResources().getBoolean(ResourceIds.BoolRes.isShrinkWrapped);

    /**
     * Static texts that each constructor fills and that all instances share.
     */
    public static String Error_Server_Error;
    public static String Error_Network_Error;
    public static String Error_Unknown_Error;
    public static String Error_HTTP;
    public static String Error_URI;
    protected static String Text_Number;
    protected static String Text_PIN;

    protected static String Text_Activation_Successful;
    protected static String Text_Registration_Complete;
    protected static String Text_Auto_Registration_Complete;
    protected static String Text_Users_Found;

    /**
     * Negative codes that PostData and ParseResponse return for failures.
     */
    protected static final int ERROR_NETWORK = -1;
    protected static final int ERROR_SERVER = -2;
    protected static final int ERROR_WRONGPARAMETERS = -3;
    protected static final int ERROR_URI = -4;
    protected static final int ERROR_HTTP = -5;
    protected static final int ERROR_UNKNOWN = -99;
    protected static final String WRONGPARAMETERS = "WRONGPARAMETER";
    protected static final String WRONGTOKEN = "WRONGTOKEN";
    protected static final String TOKENEXPIRED = "TOKENEXPIRED;";
    protected static final String ParamOK = "OK";
    protected static final String ParamError = "Error";
    protected static final int STATUS_OK = 200;
    protected static final int REDIRECT = 300;
    protected static final int NO_USERS_FOUND = 0;
    /**
     * Static, so the most recently constructed task decides for every instance whether the dialog
     * is shown and dismissed.
     */
    protected static boolean ShowProgress;
    /**
     * Hides the inherited progressDialog field; one dialog is shared by all instances.
     */
    private static ProgressDialog progressDialog;

    /**
     * When false, MakeRequest sends only element 0 of the post data, as a single JSON object.
     */
    protected boolean reqeustUsesArray = false;
    protected boolean responseUsesArray = false;
    protected Activity activity;
    protected String RESTfulPage;
    protected String RESTfulQuery;
    protected String RestfulHost;
    protected int ActivationPort;

    public RestfulRequestTask(Activity activity, String page, String query, boolean showProgress) {
        // Passing false stops the base class from creating its own dialog. activity must be
        // non-null, since it is dereferenced below.
        super(activity, false);
        this.activity = activity;
        RESTfulPage = page;
        RESTfulQuery = query;
        ShowProgress = showProgress;
        // A dialog still showing from an earlier task is dismissed before the shared field is
        // replaced, so it cannot stay on screen out of reach.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getResources().getString(ResourceIds.StringRes.Text_Please_Wait));
        Error_Server_Error = activity.getString(ResourceIds.StringRes.Error_Server_Error);
        Error_Network_Error = activity.getString(ResourceIds.StringRes.Error_Network_Error);
        Error_Unknown_Error = activity.getString(ResourceIds.StringRes.Error_Unknown_Error);
        Error_HTTP = "HTTP Error";
        Error_URI = "URI Error";
        Text_Number = GetActivity().getString(ResourceIds.StringRes.Text_Number);
        Text_PIN = GetActivity().getString(ResourceIds.StringRes.Text_PIN);
        Text_Activation_Successful = GetActivity().getString(ResourceIds.StringRes.Text_Activation_Successful);
        Text_Registration_Complete = GetActivity().getString(ResourceIds.StringRes.Text_Registration_Complete);
        Text_Auto_Registration_Complete = GetActivity().getString(ResourceIds.StringRes.Text_Auto_Registration_Complete);
        Text_Users_Found = GetActivity().getString(ResourceIds.StringRes.Text_Users_Found);
        RestfulHost = GetActivity().getResources().getString(ResourceIds.StringRes.restful_host);

        try {
            // A non-numeric port resource makes parseInt throw, and the port then falls back to
            // 443.
            String activationPort = GetActivity().getResources().getString(ResourceIds.StringRes.activation_port);

            ActivationPort = Integer.parseInt(activationPort);
        } catch (Exception ex) {
            Session.logError(logTag, "Invalid actiavtion port number. Using default 443.", ex);
            ActivationPort = 443;
        }
    }

    /**
     * Joins the two Speex values with a colon and Base64-encodes the result. NO_WRAP and URL_SAFE
     * give a header with no line breaks, using '-' and '_' in place of '+' and '/'.
     */
    private String GetBasicAuthHeader() {
        Speex speex = new Speex();
        String credentials = speex.getData() + ":" + speex.getInfo();
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP| Base64.URL_SAFE);
    }

    /**
     * Appends the three terminal PINs after the post data bytes and hashes the whole input with
     * SHA-512. For example, 10 bytes of data give a 34-byte input. The 64-byte digest is
     * hex-encoded and returned after "/sig/0x".
     */
    protected String GenerateSignature(String postData) {
        String checksum = null, result;
        byte[] encryptedBytes;

        MessageDigest messagedigest = null;
        try {
            messagedigest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (messagedigest != null) {
            byte[] inputBytes = postData.getBytes();

            long pin1 = Settings2.getLong(SettingKey.TerminalPin1);
            long pin2 = Settings2.getLong(SettingKey.TerminalPin2);
            long pin3 = Settings2.getLong(SettingKey.TerminalPin3);
            // ByteBuffer defaults to big-endian order, so each PIN takes 8 bytes, most significant
            // byte first.
            ByteBuffer buffer = ByteBuffer.allocate(8*3);

            buffer.putLong(pin1);
            buffer.putLong(pin2);
            buffer.putLong(pin3);
            byte[] pins = buffer.array();

            byte[] combined = new byte[inputBytes.length + pins.length];

            System.arraycopy(inputBytes, 0, combined, 0, inputBytes.length);
            System.arraycopy(pins, 0, combined, inputBytes.length, pins.length);

            messagedigest.update(combined);
            encryptedBytes = messagedigest.digest();

            checksum = new String(DateFormatter.bytesToHex(encryptedBytes));
        }

        result = "/sig/0x" + checksum;
        return result;
    }

    /**
     * Subclasses return the request body; element 0 must be a JSONObject unless reqeustUsesArray
     * is true.
     */
    protected abstract JSONArray GetPostData() throws JSONException;

    public String MakeRequest(String uri, JSONArray postData) throws IOException, JSONException {
        String result;
        BufferedReader reader;
        StringBuffer buffer;

        URL url = new URL(uri);
        // The cast requires an https URL, which SendWebRequest supplies.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setAllowUserInteraction(false);
        conn.setInstanceFollowRedirects(true);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String language = Locale.getDefault().toString();
        // With reqeustUsesArray false, an empty array makes get(0) throw JSONException
        // (ERROR_HTTP). A non-object first element fails the cast and ends as ERROR_UNKNOWN.
        String json = reqeustUsesArray ? postData.toString() : ((JSONObject)postData.get(0)).toString();

        int deviceId = Settings2.getInt(SettingKey.DeviceID);
        long userExt = Settings2.getLong(SettingKey.UserExt);
        long userPin = Settings2.getLong(SettingKey.UserPIN);
        String custom = Session.GeName + ";" + deviceId + ";" + userExt + ";" + userPin;

        conn.setRequestProperty("Accept-Language", language);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");

        conn.setRequestProperty("Authorization", GetBasicAuthHeader());
        conn.setRequestProperty("OHG-Custom", custom);

        try {
            // Writing the body sends the request; the JSON is encoded as UTF-8 regardless of the
            // platform charset.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(json);
            writer.close();
            Session.logDebug(logTag, uri);
            Session.logDebug(logTag, postData.toString());

            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            catch (FileNotFoundException fnf) {
                // HttpURLConnection throws FileNotFoundException for statuses such as 404, so the
                // error body is read and parsed as the reply. Other error statuses throw
                // IOException, which PostData maps to ERROR_NETWORK.
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            buffer = new StringBuffer();
            String line = "";

            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            reader.close();
        } finally {
            // Runs whether or not writing or reading throws.
            conn.disconnect();
        }

        result = buffer.toString();

        return result;
    }

    protected abstract int ParseJSONArray(JSONArray jArray) throws JSONException;

    /**
     * The JSONObject overload: ParseResponse calls it for object replies, and with an empty object
     * in shrink-wrapped builds.
     */
    protected abstract int ParseJSONArray(JSONObject jObj) throws JSONException;

    protected int ParseResponse(String response) throws JSONException {
        int ret;

        // An empty reply counts as ERROR_SERVER only outside shrink-wrapped builds, where a reply
        // was actually fetched.
        if (!isShrinkWrapped && (response == null || response.equalsIgnoreCase("")))
            return ERROR_SERVER;

        if (isShrinkWrapped)
            ret = ParseJSONArray(new JSONObject());
        else if (responseUsesArray)
            ret = ParseJSONArray(new JSONArray(response));
        else
            ret = ParseJSONArray(new JSONObject(response));

        return ret;
    }

    protected int PostData() {
        int returnValue = ERROR_UNKNOWN;

        try {
            returnValue = SendWebRequest();
        }
        catch (URISyntaxException ex) {
            Session.logError(logTag, "Bad URL", ex);
            returnValue = ERROR_URI;
        }
        catch (UnsupportedEncodingException ex) {
            // UnsupportedEncodingException extends IOException, so this earlier catch must stay
            // first; it leaves the result at ERROR_UNKNOWN.
            Session.logError(logTag, "UnsupportedEncodingException", ex);
        }
        catch (IOException ex) {
            Session.logError(logTag, "IOException", ex);
            // A "No Peer Certificate" message, compared ignoring case, counts as a server fault;
            // any other I/O failure counts as a network fault.
            returnValue = "No Peer Certificate".equalsIgnoreCase(ex.getMessage()) ? ERROR_SERVER : ERROR_NETWORK;
        }
        catch (JSONException ex) {
            Session.logError(logTag, "JSONExcpetion", ex);
            // Invalid JSON in the reply, or a failing post data build, is reported as ERROR_HTTP.
            returnValue = ERROR_HTTP;
        }
        catch (Exception ex) {
            Session.logError(logTag, "Exception", ex);
        }

        return returnValue;
    }

    protected int SendWebRequest() throws IOException, URISyntaxException, JSONException {
        int ret;

        // The seven-argument constructor (scheme, user info, host, port, path, query, fragment)
        // quotes illegal characters in the page; toASCIIString then percent-encodes any non-ASCII
        // ones.
        URI uri = new URI("https",
                "",
                RestfulHost,
                ActivationPort,
                RESTfulPage,
                "",
                "");

        // Called even in shrink-wrapped builds, so a JSONException from the subclass still reaches
        // PostData.
        JSONArray jsonData = GetPostData();

        // Shrink-wrapped builds skip the network and parse an empty reply.
        String jsonReply = isShrinkWrapped ? "" : MakeRequest(uri.toASCIIString(), jsonData);

        Session.logDebug(logTag, "JSON reply" + jsonReply);

        ret = ParseResponse(jsonReply);

        return ret;
    }

    protected void ShowActivationFailure(String reason) {
        ShowMessageWithOk(reason);
    }

    protected void ShowMessageWithOk(String message) {
        // Shows nothing once the activity is gone or finishing, so late callbacks do not touch a
        // closed screen.
        if (!ActivityIsNull() && !GetActivity().isFinishing()) {
            BaseDialog dialog = new BaseDialog(GetActivity(), "", message);
            dialog.show3();
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        // PostData catches every Exception itself, so this catch is only a last guard and keeps
        // the result at ERROR_UNKNOWN.
        int result = ERROR_UNKNOWN;

        try {
            result = PostData();
        } catch (Exception e) {
            Session.logError(logTag, "AbstractRESTfulTask", e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Dismisses before the base callback, which cancels only the inherited dialog that the
        // constructor left null.
        if (ActivityNotNull() && !GetActivity().isFinishing() && progressDialog != null && ShowProgress) {
            progressDialog.dismiss();
        }

        super.onPostExecute(integer);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts; onPostExecute dismisses the same
        // shared dialog.
        if (activity != null && !activity.isFinishing() && progressDialog != null && ShowProgress)
            progressDialog.show();
    }
}
