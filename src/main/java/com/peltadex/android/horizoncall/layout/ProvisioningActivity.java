/*
 * Activates the app from a registration token, taken from an intent extra or the text field.
 * Activate shows a progress dialog and loads an HTTPS activation URL in a WebView built in code.
 * When a page finishes, injected JavaScript passes the page markup back through
 * LoadListener.processHTML. That method maps keyword replies to error dialogs, or parses a
 * semicolon-separated line of account settings into Preferences. A successful parse marks the app
 * configured, opens the main screen and finishes this activity. Views, texts, the token and the
 * current instance sit in static fields so nested listeners, the retry dialog and the static Close
 * can reach them.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.BulkContactCheckerTask;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncall.network.ServerHub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class ProvisioningActivity extends Activity{

    /**
     * ParseValues returns this code on success; processHTML shows the server error for any other
     * result. The shown parse path only ever returns this or ERROR_SERVER.
     */
    protected final static int STATUS_OK = 200;
    protected final static String ParamIpv4 = "IPV4=";
    protected final static String ParamIpv6 = "IPV6=";
    protected final static String ParamTerminal = "Terminal";
    protected final static String ParamBasePort = "BasePort";
    protected final static String ParamTKey1 = "TKey1";
    protected final static String ParamTKey2 = "TKey2";
    protected final static String ParamTKey3 = "Tkey3";
    protected final static String ParamBilling = "Billing";
    protected final static String ParamPin = "UserP";
    protected final static String ParamIpAddress = "IpAddress";
    protected final static String ParamError = "Error";
    protected final static String UserExt = "UserE";
    /**
     * processHTML compares the whole reply text against WRONGPARAMETERS, WRONGTOKEN and
     * TOKENEXPIRED with equalsIgnoreCase. It matches TRYAGAIN and NEGATIVE as case-sensitive
     * prefixes. TOKENEXPIRED includes its trailing semicolon, so the reply must carry it to match.
     */
    protected final static String WRONGTOKEN = "WRONGTOKEN";
    protected final static String WRONGPARAMETERS = "WRONGPARAMETERS";
    protected final static String TOKENEXPIRED = "TOKENEXPIRED;";
    protected final static String TRYAGAIN = "TRYAGAIN";
    protected final static String NEGATIVE = "NEGATIVE";

    protected final static int ERROR_HTTP = 508;
    protected final static int ERROR_URI = 507;
    protected final static int ERROR_TOKEN_EXPIRED = 506;
    protected final static int ERROR_WRONG_TOKEN = 505;
    protected final static int ERROR_NEGATIVE = 510;
    protected final static int ERROR_TRY_AGAIN = 509;
    protected final static int ERROR_NO_TOKEN = 401;
    protected final static int ERROR_NETWORK = 501;
    protected final static int ERROR_SERVER = 502;
    protected final static int ERROR_WRONGPARAMETERS = 503;
    protected final static int ERROR_UNKNOWN = 801;

    /**
     * Filled from string resources in onCreate, except Error_HTTP and Error_URI, which are set to
     * fixed English text. They stay null until the first onCreate runs.
     */
    public static String Error_No_Token;
    public static String Error_Token_Expired;
    public static String Error_Server_Error;
    public static String Error_Network_Error;
    public static String Error_Invalid_Token;
    public static String Error_Wrong_PIN;
    public static String Error_Unknown_Error;
    public static String Error_Try_Again;
    public static String Error_HTTP;
    public static String Error_URI;


    /**
     * The token shared by the Start button, the lifecycle callbacks and the retry dialog. The
     * retry dialog re-sends whatever this field holds when it is confirmed.
     */
    protected static String webtoken = null;
    protected static Button buttonBack;
    protected static Button buttonLetsStart;
    /**
     * Set in onCreate and cleared in onDestroy. This lets the static Close finish the live
     * activity from other classes, as ActivateApp does.
     */
    protected static ProvisioningActivity instance;
    protected static boolean isAutoActivation;
    protected static TableRow tableRowAutomaticEntry;
    protected static TableRow tableRowManualEntry;
    protected EditText editTextToken;

    protected static String Text_Number;
    protected static String Text_PIN;
    protected static String Text_Activation_Successful;
    protected static String Text_Registration_Complete;
    protected static String Text_Auto_Registration_Complete;
    protected static String Text_Retry;

    protected static TextView textViewDisplayMessage;
    protected static TextView textViewLink;
    protected static String RegistrationPage;
    protected static String LinkPageUrl;
    protected static String LinkPageDisplay;
    /**
     * TryGetPhoneNumber strips "+" only from numbers at most this many characters long.
     */
    protected static int maxDigits = 14;
    protected static int colourEnabled;
    /**
     * Head and Tail are cut from the page markup in processHTML, so a reply wrapped exactly in
     * them is reduced to its plain text.
     */
    protected static String Head = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
    protected static String Tail = "</pre></body></html>";
    protected ProgressDialog progress;
    protected TextView textViewRegistrationTokenLabel;
    protected TelephonyManager telephonyManager;
    protected WebView webView = null;
    /**
     * SetMode reads this flag: true shows the automatic-entry row and hides the manual one, false
     * does the reverse.
     */
    protected boolean simNumberFound = true;
    /**
     * Does nothing when no instance is live, so callers need not check first.
     */
    public static void Close() {
        if (instance !=null) {
            instance.finish();
        }
    }

    private static final String logTag = ProvisioningActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provisioning);
        // Must be set before the WebView is built and before any listener calls
        // MainActivity.OpenBrowser with it.
        instance = this;
        webView = new WebView(instance);

        Error_Server_Error = getString(R.string.Error_Server_Error);
        Error_Network_Error = getString(R.string.Error_Network_Error);
        Error_Wrong_PIN = getString( R.string.Error_Wrong_PIN);
        Error_Invalid_Token = getString( R.string.Error_Invalid_Token);
        Error_Token_Expired = getString(R.string.Error_Token_Expired);
        Error_No_Token = getString(R.string.Error_No_Token);
        Error_Unknown_Error = getString(R.string.Error_Unknown_Error);
        Error_Try_Again = getString(R.string.Error_Try_Again);

        Error_HTTP = "HTTP Error";
        Error_URI = "URI Error";

        Text_Number = getString(R.string.Text_Number);
        Text_PIN = getString(R.string.Text_PIN);
        Text_Activation_Successful = getString(R.string.Text_Activation_Successful);
        Text_Registration_Complete = getString(R.string.Text_Registration_Complete);
        Text_Auto_Registration_Complete = getString(R.string.Text_Auto_Registration_Complete);
        Text_Retry = getString(R.string.Text_Retry);
        RegistrationPage = getResources().getString(R.string.registration_page);
        LinkPageUrl = getResources().getString(R.string.link_page_url);
        LinkPageDisplay = getResources().getString(R.string.link_page_display);

        // If extras exist but lack EXTRA_TOKEN, getString returns null, which clears any token
        // left from an earlier instance.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            webtoken = extras.getString("EXTRA_TOKEN");
        }

        editTextToken = (EditText) findViewById(R.id.editTextToken);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonLetsStart = (Button) findViewById(R.id.buttonLetsStart);
        textViewDisplayMessage = (TextView) findViewById(R.id.textViewDisplayMessage);
        textViewRegistrationTokenLabel = (TextView) findViewById(R.id.textViewRegistrationTokenLabel);
        textViewLink = (TextView) findViewById(R.id.textViewLink);

        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonLetsStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed text replaces the shared token, so a later retry uses this value too.
                webtoken = editTextToken.getText().toString();
                try {
                    Activate(webtoken);
                } catch (URISyntaxException e) {
                    Session.logMessage(logTag, "Bad URL");
                }
            }
        });

        textViewLink.setText(LinkPageDisplay);
        textViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity.OpenBrowser(instance, "", LinkPageUrl);

            }
        });

        // EnableTokenField applies this colour to the token label to show it as active.
        colourEnabled = getResources().getColor(R.color.Black);
        telephonyManager = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);


    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced these statics. Clearing them only when they
        // still belong to this activity keeps a late onDestroy of an old instance from nulling the
        // new one's views.
        if (instance == this) {
            instance = null;
            buttonBack = null;
            buttonLetsStart = null;
            textViewDisplayMessage = null;
            textViewLink = null;
        }
        // Destroying the WebView here frees it. Setting it to null makes the progress dialog's
        // dismiss listener skip stopLoading afterwards.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    protected String GetIMEI(TelephonyManager telephonyManager) {
        // Concatenating with "" turns a null device id into the text "null" instead of returning
        // null.
        String deviceIMEI = "" + telephonyManager.getDeviceId();
        return deviceIMEI;
    }

    @Override
    public void onBackPressed() {
        //prevent back button press if not configured
        if (Preferences.getBoolean(Preference.AlreadyConfigured)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message view is hidden on every resume; shown code never makes it visible again.
        textViewDisplayMessage.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null){
            if(intent.hasExtra("EXTRA_TOKEN")){
                //handle token
                webtoken = extras.getString("EXTRA_TOKEN");
                EnableTokenField();
            }

        }

        // Every resume with a non-empty token, for example on returning from the registration
        // page, starts an activation request.
        editTextToken.setText(webtoken);

        if ((webtoken != null) && (!webtoken.equalsIgnoreCase(""))) {
            try {
                Activate(webtoken);
            } catch (URISyntaxException ex) {
                Session.logMessage(logTag, "Bad URL", ex);
            }
        }

    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the following onResume read the new extras through
        // getIntent instead of the launch intent.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            webtoken = extras.getString("EXTRA_TOKEN");
        }
        editTextToken.setText(webtoken);

        if ((webtoken != null) && (!webtoken.equalsIgnoreCase(""))) {
            try {
                Activate(webtoken);
            } catch (URISyntaxException ex) {
                Session.logMessage(logTag, "Bad URL", ex);
            }
        }

        super.onNewIntent(intent);
    }

    /**
     * Returns the SIM line number, or "0" when it is null or empty. For example "+15550100" has 9
     * characters, within maxDigits, so it becomes "15550100". A number longer than maxDigits keeps
     * its "+".
     */
    protected String TryGetPhoneNumber() {

        TelephonyManager tMgr = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();

        if (!IsNullOrEmpty(phoneNumber)) {
            if (phoneNumber.length() <= maxDigits)
                phoneNumber = tMgr.getLine1Number().replace("+", "");
        }

        if (IsNullOrEmpty(phoneNumber)) {
            phoneNumber = "0";
        }

        return phoneNumber;
    }

    public void ShowRegistrationPage(View view) {

        String phoneNumber = TryGetPhoneNumber();

        // The phone number is passed as the cli query parameter of the registration page, for
        // example "?cli=0" when none is known.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(RegistrationPage + "?cli=" + phoneNumber));

        startActivity(browserIntent);

        // The token field is enabled right away so the user can paste the token received from the
        // page.
        EnableTokenField();

    }

    protected void EnableTokenField() {
        textViewRegistrationTokenLabel.setTextColor(colourEnabled);
        editTextToken.setEnabled(true);
        buttonLetsStart.setEnabled(true);
    }

    protected void SetMode() {
        if (simNumberFound) {
            tableRowManualEntry.setVisibility(View.GONE);
            tableRowAutomaticEntry.setVisibility(View.VISIBLE);
        } else {
            tableRowManualEntry.setVisibility(View.VISIBLE);
            tableRowAutomaticEntry.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a fresh progress dialog on each call. Dismissing it, including the cancel done in
     * processHTML and the SSL handler, stops the WebView load through the listener.
     */
    public void Activate(String token) throws URISyntaxException {

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (webView != null)
					webView.stopLoading();
			}
		});
		progress.show();
		SendWebRequest(token);
		
	}

    /**
     * The retry dialog re-sends the static webtoken when confirmed; the argument passed here is
     * not read.
     */
    protected void ShowTryAgain(String webToken) {
        AlertDialogTryAgain alertDialogTryAgain = new AlertDialogTryAgain(
                this, null, Error_Try_Again);
        alertDialogTryAgain.SetCanCancel(true);
        alertDialogTryAgain.Show();
    }

    protected void ShowMessageWithOk(String title, String message) {
        AlertDialogOk alertDialogOk = new AlertDialogOk(this, null, message);
        alertDialogOk.Show();
    }

    /**
     * A success message is only shown when the given activity exists and is not finishing. Its
     * title text depends on isAutoActivation.
     */
    protected void ShowActivationSuccess(Activity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            if (isAutoActivation) {
                ShowMessageWithOk(Text_Auto_Registration_Complete, message);
            } else {
                ShowMessageWithOk(Text_Registration_Complete, message);
            }
        }
    }

    protected void ShowActivationFailure(String message) {
        ShowMessageWithOk(null, message);
    }

    /**
     * Builds the request URL from the activation host, page and port resources, and adds the token
     * and the default locale as the query. For token "abc" in a US English locale the query is
     * "token=abc&lang=en_US". The token is inserted as given.
     */
    protected void SendWebRequest(final String token) throws URISyntaxException {

        final String userLocale = Locale.getDefault().toString();

        final String ActivationHost = getResources().getString(R.string.activation_host);
        String ActivationPage = getResources().getString(R.string.activation_page);
        // Falls back to 443 when the port resource is missing or not an integer, since the catch
        // swallows both failures.
        int ActivationPort = 443;
        try {
            String portString = this.getResources().getString(R.string.activation_port);
            ActivationPort = Integer.parseInt(portString);
        } catch (Exception ex) {

        }

        String query = "token=" + token + "&lang=" + userLocale;
        final URI url = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");

        // WebView calls must run on the UI thread. When Activate is called from a click or
        // lifecycle callback, this runs at once.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                webView.getSettings().setJavaScriptEnabled(true);
                // The name HTMLOUT must match the window.HTMLOUT call injected in onPageFinished,
                // or processHTML is never reached.
                webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri target = Uri.parse(url);
                        if ("https".equalsIgnoreCase(target.getScheme())
                                && ActivationHost.equalsIgnoreCase(target.getHost())) {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {

                        Session.logMessage("Prov", "Load error");

                    }

                    // The page load is cancelled rather than proceeding, the spinner is closed and
                    // the user sees the network error.
                    @Override
                    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                        handler.cancel();
                        if (progress != null)
                            progress.cancel();
                        ShowActivationFailure(Error_Network_Error);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        // Re-enables Start after onPageStarted disabled it, so only one load runs
                        // from the button at a time.
                        buttonLetsStart.setEnabled(true);
                        // hand the loaded page content to LoadListener.processHTML
                        view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon){
                        super.onPageStarted(view, url, favicon);
                        buttonLetsStart.setEnabled(false);
                    }
                });
                webView.loadUrl(url.toASCIIString());

            }
        });
    }

    /**
     * Called from JavaScript on a WebView background thread, so the work is posted to the UI
     * thread before it touches dialogs or views.
     */
    protected class LoadListener {
        @JavascriptInterface
        public void processHTML(final String html)
        {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {

            // Only exact copies of Head and Tail are removed. Any other markup stays in the text,
            // matches no keyword and falls through to ParseResponse.
            String responseStr = html.replace(Head, "").replace(Tail, "");
            Session.logMessage("result", "Activation response received");
            if(responseStr.equalsIgnoreCase(WRONGPARAMETERS))
                ShowActivationFailure(Error_Wrong_PIN);
            else if(responseStr.equalsIgnoreCase(WRONGTOKEN))
                ShowActivationFailure(Error_Invalid_Token);
            else if(responseStr.startsWith(TRYAGAIN))
                ShowTryAgain(webtoken);
            else if(responseStr.equalsIgnoreCase(TOKENEXPIRED))
                ShowActivationFailure(Error_Token_Expired);
            else if(responseStr.startsWith(NEGATIVE)){
                // For "NEGATIVE;Account suspended" the second part, "Account suspended", is shown.
                // A bare "NEGATIVE" shows an empty message.
                String serverMessage = "";
                String[] parts = responseStr.split(";");
                if(parts.length > 1){
                    serverMessage = parts[1];

                }
                ShowActivationFailure(serverMessage);
            }
            else
            {
                // ParseResponse also calls ActivateApp on success, so no dialog is shown here in
                // that case.
                if (ParseResponse(responseStr) != STATUS_OK)
                    ShowActivationFailure(Error_Server_Error);
            }
            // The spinner is closed after every reply, whether it succeeded or not.
            if(progress != null)
                progress.cancel();
            }
            });
        }
    }

    /**
     * Only the first non-empty line is used; blank lines before it are skipped. A line with fewer
     * than seven fields throws an index error, which the general catch logs before returning
     * ERROR_SERVER.
     */
    protected int ParseResponse(String response) {
        BufferedReader bufReader = new BufferedReader(new StringReader(response));
        String line = null;
        try {
            line = bufReader.readLine();

            while (line != null) {
                if (line.length() > 0) {
                    // Field layout: extension, PIN, terminal, billing, three keys, then optional
                    // address, base port, sync flag, latitude, longitude and top-up flag. Optional
                    // fields absent from the line stay null and take ParseValues defaults.
                    String[] values = line.split(";");

                    String userExt = values[0];
                    String userPin = values[1];
                    String terminalId = values[2];
                    String billingId = values[3];
                    String terminalKey1 = values[4];
                    String terminalKey2 = values[5];
                    String terminalKey3 = values[6];
                    String ipAddress = null;
                    String basePort = null;
                    String sendSyncPacket = null;
                    String gpsLatitude  = null;
                    String gpsLongitude  = null;
                    String showTopUpButton = null;


                    if (values.length > 7) {
                        ipAddress = values[7];
                        ipAddress = ipAddress.replace(ParamIpv4, "");
                        ipAddress = ipAddress.replace(ParamIpv6, "");
                    }
                    if(values.length > 8 ){
                        basePort = values[8];
                    }
                    if(values.length > 9 ){
                        sendSyncPacket = values[9];
                    }
                    if(values.length > 10){
                        gpsLatitude = values[10];
                    }
                    if(values.length > 11){
                        gpsLongitude  = values[11];
                    }
                    if(values.length > 12){
                        showTopUpButton  = values[12];
                    }

                    // Any empty required field fails the whole activation before Preferences are
                    // written.
                    if (IsNullOrEmpty(userExt) || IsNullOrEmpty(userPin) || IsNullOrEmpty(terminalId) || IsNullOrEmpty(billingId)
                            || IsNullOrEmpty(terminalKey1) || IsNullOrEmpty(terminalKey2) || IsNullOrEmpty(terminalKey3)) {
                        Session.logMessage(logTag, "Did not receive all parameters correctly. Auto-provision failed.");

                        return ERROR_SERVER;
                    } else
                        return ParseValues(userExt, userPin, terminalId, billingId, terminalKey1,
                                terminalKey2, terminalKey3, ipAddress,basePort, sendSyncPacket,
                                gpsLatitude, gpsLongitude, showTopUpButton);
                }

                line = bufReader.readLine();
            }
        } catch (IOException ex) {
            Session.logMessage(logTag, "IOException", ex);

        } catch (Exception ex) {
            Session.logMessage(logTag, "Exception", ex);

        }

        return ERROR_SERVER;
    }

    /**
     * Parses the numeric fields as longs and stores each setting in Preferences, then activates
     * the app. A value that is not a number or is out of long range throws NumberFormatException,
     * which skips activation. That catch must stay before IllegalArgumentException, because
     * NumberFormatException is a subclass of it.
     */
    protected int ParseValues(String userExtString, String userPinString, String terminalId,
                              String billingIdString, String terminalKey1String, String terminalKey2String,
                              String terminalKey3String, String ipAddress, String basePort, String sendSyncPacket,
                              String gpsLatitude, String gpsLongitude, String showTopUpButton) {


        int result = ERROR_SERVER;
        try {
            long userExt = Long.parseLong(userExtString);
            long userPin = Long.parseLong(userPinString);
            long billingId = Long.parseLong(billingIdString);
            long terminalKey1 = Long.parseLong(terminalKey1String);
            long terminalKey2 = Long.parseLong(terminalKey2String);
            long terminalKey3 = Long.parseLong(terminalKey3String);

            // Preferences already written stay written if a later field throws.
            Preferences.setLong(Preference.UserExt, userExt);
            Preferences.setLong(Preference.UserPIN, userPin);
            // The terminal id is stored as text and is not checked as a number.
            Preferences.setString(Preference.TerminalID, terminalId);
            Preferences.setLong(Preference.BillingID, billingId);
            Preferences.setLong(Preference.TerminalPin1, terminalKey1);
            Preferences.setLong(Preference.TerminalPin2, terminalKey2);
            Preferences.setLong(Preference.TerminalPin3, terminalKey3);
            if (ipAddress != null)
                Preferences.setString(Preference.ServerIP, ipAddress);
            else
                Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
            if(basePort != null){
                try{
                    int basePortValue = Integer.parseInt(basePort);
                    Preferences.setInt(Preference.BasePort, basePortValue);
                }catch(NumberFormatException ex){
                    Session.logMessage(logTag, "Base Port was not an integer", ex);
                    // The base port falls back to 3000, both when the field is not an integer and
                    // when it is missing.
                    Preferences.setInt(Preference.BasePort, 3000);

                }
            }  else {
                Preferences.setInt(Preference.BasePort, 3000);
            }
            if(sendSyncPacket != null) {
                if(sendSyncPacket.equalsIgnoreCase("0")){
                    Preferences.setBoolean(Preference.SendSyncPacket, false);
                }else if(sendSyncPacket.equalsIgnoreCase("1")){
                    Preferences.setBoolean(Preference.SendSyncPacket, true);
                }else{
                    // Any sync value other than "0" or "1" lands in the IllegalArgumentException
                    // catch. The result stays ERROR_SERVER, so ActivateApp is not called.
                    throw new IllegalArgumentException("Invalid SyncPacket Value received from Server");
                }
            }
            if(gpsLatitude != null){
                try{
                    float latitude = Float.parseFloat(gpsLatitude);
                    Preferences.setFloat(Preference.GPSLatitude, latitude);
                }catch(NumberFormatException ex){
                    // A latitude or longitude that does not parse is stored as 0 rather than
                    // failing activation.
                    Preferences.setFloat(Preference.GPSLatitude, 0);
                }
            }
            if(gpsLongitude != null){
                try{
                    float longitude = Float.parseFloat(gpsLongitude);
                    Preferences.setFloat(Preference.GPSLongitude, longitude);
                }catch(NumberFormatException ex){
                    Preferences.setFloat(Preference.GPSLongitude, 0);
                }
            }
            if(showTopUpButton != null){
                try {
                    if (showTopUpButton.equalsIgnoreCase("0")) {
                        Preferences.setBoolean(Preference.ShowTopupButton, false);
                    } else if (showTopUpButton.equalsIgnoreCase("1")) {
                        Preferences.setBoolean(Preference.ShowTopupButton, true);
                    } else {
                        // This IllegalArgumentException is not a NumberFormatException, so the
                        // inner catch skips it and the outer catch ends activation with
                        // ERROR_SERVER.
                        throw new IllegalArgumentException("Invalid SyncPacket Value received from Server");
                    }
                }catch(NumberFormatException ex) {
                    Preferences.setBoolean(Preference.ShowTopupButton, true);
                }
            }

            ActivateApp();
            result = STATUS_OK;

        } catch (NumberFormatException ex) {
            Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
        } catch (IllegalArgumentException ex){

        }

        return result;
    }

    /**
     * AlreadyConfigured is set first so back presses work from then on. The main screen is then
     * started before this activity and RegisterActivity are finished.
     */
    protected void ActivateApp() {

        Preferences.setBoolean(Preference.AlreadyConfigured, true);

        ShowMainIntent();
        AppDb.CleanDb();
        ShowActivationSuccessful();
        RegisterActivity.Close();
        ProvisioningActivity.Close();

    }

    /**
     * Runs only when MainActivity has a live, non-finishing instance. It starts the contact check
     * task, sets AutoRegister and calls SettingsActivity.TryLogin.
     */
    protected void ShowActivationSuccessful() {

        Activity activity = MainActivity.getInstance();
        if (activity != null && !activity.isFinishing()) {
            BulkContactCheckerTask bulkContactCheckerTask = new BulkContactCheckerTask(activity, false, false);
            bulkContactCheckerTask.Execute(new String[0]);
            Preferences.setBoolean(Preference.AutoRegister, true);
            SettingsActivity.TryLogin();
        }
    }

    protected void ShowMainIntent() {
        String mainClassName = MainActivity.MainClassName;

        // The explicit component, built from MainActivity.MainClassName, picks the target class,
        // so the custom action string does not decide which activity starts. EXTRA_GO_TO_TAB
        // carries the value 2 to it.
        Intent intent = new Intent("intent.my.action");
        intent.setComponent(new ComponentName(getPackageName(), mainClassName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_GO_TO_TAB", 2);
        startActivity(intent);
    }

    protected boolean IsNullOrEmpty(String string) {
        // Returns true for null or zero-length text; whitespace counts as content.
        return string == null ? true : string.equalsIgnoreCase("");
    }

    class AlertDialogTryAgain extends AlertDialogOk {

        public AlertDialogTryAgain(Activity activity, String title, String message) {
            super(activity, title, message);
            // The confirm button's label is swapped to the retry text, and the field is reassigned
            // from the dialog view.
            buttonOk = (Button) view.findViewById(R.id.buttonConfirm);
            buttonOk.setText(Text_Retry);
        }

        @Override
        public void Confirm() {
            // The parent Confirm runs before the new request is sent.
            super.Confirm();

            try {
                Activate(webtoken);
            } catch (URISyntaxException ex) {
                Session.logMessage(logTag, "Bad URL on TryAgain.");
            }

        }
    }

}
