/*
 * Runs an HTTP GET against the media server host on a worker thread and turns the JSON reply into
 * an integer status for a subclass. Subclasses supply getEndpoint and the two parse methods.
 * doInBackground calls runInBackground and then performRequest; sendRequest builds the URL,
 * fetchUrl downloads the body and parseResponse hands it to parseJsonArray or parseJsonObject.
 * Failures are negative: -2 for an empty reply, -4 for a bad URI, -5 for unparsable JSON and -99
 * otherwise. The localized texts are static, shared by all instances and rewritten by each
 * constructor.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.util.PinHasher;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw BaseActivityTask, so the AsyncTask callbacks below take Object rather than typed
 * parameters and results.
 */
public abstract class JsonRequestTask extends BaseActivityTask {
    private final String logTag = JsonRequestTask.class.getName();
    /**
     * Each constructor overwrites these, so the most recently constructed task decides the text
     * that every other instance sees.
     */
    public static String errorServer;
    public static String errorNetwork;
    public static String errorHttp;
    public static String errorUri;
    public static String errorUnknown;
    protected static String textNumber;
    protected static String textPin;
    protected static String textActivationSuccessful;
    protected static String textRegistrationComplete;
    protected static String textAutoRegistrationComplete;
    protected static String textUsersFound;

    /**
     * Path segments that buildRequestPath joins with their values.
     */
    protected static String userExtPath = "/userext/";
    protected static String languagePath = "/language/";
    protected static String protocolVersionPath = "/protocolversion/";
    protected static String appVersionPath = "/appversion/";
    protected static String genamePath = "/gename/";
    protected static String terminalIdPath = "/terminalid/";
    protected static String signaturePath = "/signature/";

    /**
     * Separate from the inherited progressDialog, which stays null because the constructor passes
     * false to the base class.
     */
    private ProgressDialog waitDialog;
    protected boolean requestUsesArray = false;
    /**
     * Decides whether parseResponse hands the reply to parseJsonArray or to parseJsonObject.
     */
    protected boolean responseUsesArray = false;
    protected Activity activity;
    protected boolean showProgress;
    protected String mediaServerHost;
    protected String jsonApiHost;
    protected int activationPort;

    public JsonRequestTask(Activity activity, boolean showProgress) {
        super(activity, false);
        this.activity = activity;
        this.showProgress = showProgress;
        if (activity != null) {
            try {
                // runOnUiThread runs the block immediately when called on the UI thread but only
                // posts it from other threads, so waitDialog can still be null when onPreExecute
                // runs; that method checks for null.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        waitDialog = new ProgressDialog(activity);
                        waitDialog.setIndeterminate(true);
                        waitDialog.setMessage(activity.getResources().getString(ResourceIds.StringRes.Text_Please_Wait));
                    }
                });
                errorServer = activity.getString(ResourceIds.StringRes.Error_Server_Error);
                errorNetwork = activity.getString(ResourceIds.StringRes.Error_Network_Error);
                errorUnknown = activity.getString(ResourceIds.StringRes.Error_Unknown_Error);
                textNumber = GetActivity().getString(ResourceIds.StringRes.Text_Number);
                textPin = GetActivity().getString(ResourceIds.StringRes.Text_PIN);
                textActivationSuccessful = GetActivity().getString(ResourceIds.StringRes.Text_Activation_Successful);
                textRegistrationComplete = GetActivity().getString(ResourceIds.StringRes.Text_Registration_Complete);
                textAutoRegistrationComplete = GetActivity().getString(ResourceIds.StringRes.Text_Auto_Registration_Complete);
                textUsersFound = GetActivity().getString(ResourceIds.StringRes.Text_Users_Found);
                mediaServerHost = GetActivity().getResources().getString(ResourceIds.StringRes.media_server);
                jsonApiHost = GetActivity().getResources().getString(ResourceIds.StringRes.JsonAPI_server);
            }
            catch (Exception e) {
                // A failing lookup leaves the later fields unset and turns the wait dialog off for
                // this task.
                this.showProgress = false;
            }
        }

        // Fixed English texts, assigned even when no activity was given.
        errorHttp = "HTTP Error";
        errorUri = "URI Error";

        try {
            String portSetting = Session.PortSetting;
            this.activationPort = 80;
        } catch (Exception ex) {
            Session.logError(logTag, "Invalid actiavtion port number. Using default 443.", ex);
            this.activationPort = 443;
        }
    }

    protected int performRequest() {
        // Starts at -99, so exceptions without their own case, including
        // UnsupportedEncodingException, report the unknown code.
        int result = -99;

        try {
            result = sendRequest();
        }
        catch (URISyntaxException ex) {
            Session.logDebug(logTag, "Bad URL: " + ex);
            result = -4;
        }
        catch (UnsupportedEncodingException ex) {
            Session.logDebug(logTag, "UnsupportedEncodingException: " + ex);
        }
        catch (JSONException ex) {
            Session.logDebug(logTag, "JSONExcpetion: " + ex);
            result = -5;
        }
        catch (Exception ex) {
            Session.logDebug(logTag, "Exception: " + ex);
        }

        return result;
    }

    protected Integer runInBackground(String... params) {
        int result = -99;

        try {
            result = performRequest();
        } catch (Exception e) {
            Session.logError(logTag, "AbstractRESTfulTask", e);
        }

        return result;
    }

    public String fetchUrl(String url) throws Exception {
        // Blocking GET, so it must run off the UI thread. OHG-Custom joins GeName, device ID, user
        // extension and user PIN with semicolons; device 7, extension 100 and PIN 1234 give
        // "<GeName>;7;100;1234".
        URL realUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
        conn.setAllowUserInteraction(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");

        String language = Locale.getDefault().toString();
        int deviceId = Settings2.getInt(SettingKey.DeviceID);
        long userExt = Settings2.getLong(SettingKey.UserExt);
        long userPin = Settings2.getLong(SettingKey.UserPIN);
        String custom = Session.GeName + ";" + deviceId + ";" + userExt + ";" + userPin;
        conn.setRequestProperty("Accept-Language", language);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("OHG-Custom", custom);

        BufferedReader stream = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // getInputStream throws for an error status, and that exception reaches performRequest
            // as -99. readLine drops the line breaks, so the body comes back as one joined string.
            stream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = "";

            while ((line = stream.readLine()) != null) {
                buffer.append(line);
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
            conn.disconnect();
        }

        return buffer.toString();
    }

    protected abstract int parseJsonArray(JSONArray jArray) throws JSONException;

    protected abstract int parseJsonObject(JSONObject jObj) throws JSONException;

    protected void finishProgress(Integer result) {
        // Dismisses only while the activity is alive and a dialog was wanted. The base callback
        // then cancels only its own dialog, which is null here.
        if (ActivityNotNull() && !GetActivity().isFinishing() && waitDialog != null && showProgress) {
            waitDialog.dismiss();
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (waitDialog != null && showProgress)
            waitDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf with String[].class throws ArrayStoreException if any parameter is not a
        // String, and nothing here catches it.
        return runInBackground(java.util.Arrays.copyOf(params, params.length, String[].class)); // Execute() with no arguments passes an Object[]
    }

    @Override
    protected void onPostExecute(Object integer) {
        finishProgress((Integer)integer);
    }

    /**
     * For extension 100 and locale en_US the result begins
     * "/userext/100/language/en_US/protocolversion/33753088/appversion/", followed by the app
     * version, GE name and terminal ID segments.
     */
    protected String buildRequestPath() {
        long userExt = Settings2.getLong(SettingKey.UserExt);
        String language = Locale.getDefault().toString();
        String protocolVersion = String.valueOf(33753088);
        String appVersion = Session.AppVersion;
        String geName = Session.GeName;
        String terminalId = Settings2.getString(SettingKey.TerminalID);

        return userExtPath + userExt +
                            languagePath + language +
                            protocolVersionPath + protocolVersion +
                            appVersionPath + appVersion +
                            genamePath + geName +
                            terminalIdPath + terminalId;
    }

    /**
     * Hashes the endpoint together with the three terminal PINs and the user PIN using SHA-256,
     * and returns the hex text; if the algorithm is unavailable it returns an empty string.
     */
    protected String signRequest(String endpoint) {
        String signature = "";

        long pin1 = Settings2.getLong(SettingKey.TerminalPin1);
        long pin2 = Settings2.getLong(SettingKey.TerminalPin2);
        long pin3 = Settings2.getLong(SettingKey.TerminalPin3);
        long userPin = Settings2.getLong(SettingKey.UserPIN);

        try {
            signature = DateFormatter.bytesToHex(PinHasher.hash(endpoint, pin1, pin2, pin3, userPin,"SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            Session.logError(logTag, "Unable to sign request", e);
        }

        return signature;
    }

    protected int parseResponse(String response) throws JSONException {
        int ret = -2;

        // A null or empty body returns -2 without calling either parser.
        if (response == null || response.equalsIgnoreCase("")) {
            return ret;
        }

        // Malformed JSON throws JSONException here, which performRequest maps to -5.
        if (responseUsesArray)
            ret = parseJsonArray(new JSONArray(response));
        else
            ret = parseJsonObject(new JSONObject(response));

        return ret;
    }

    protected abstract String getEndpoint();

    protected int sendRequest() throws Exception {
        String endpoint = getEndpoint();

        // Plain HTTP on the default port; a malformed host or endpoint throws URISyntaxException,
        // which maps to -4.
        URI uri = new URI("http://" + mediaServerHost + endpoint);

        String responseString = fetchUrl(uri.toASCIIString());

        return parseResponse(responseString);
    }
}
