/*
 * Registers a phone number with an activation server. The user picks a country from a spinner
 * filled from a raw CSV resource, and the mobile number field is filled from the SIM or typed in.
 * The start button sends the number and country prefix as a query string in an HTTPS GET, loaded
 * into an off-screen WebView. When the page finishes, injected JavaScript hands its HTML to the
 * LoadListener bridge, which strips the wrapper markup, splits the reply on semicolons and shows a
 * success or error dialog. The selection and typed number are copied to Session on pause and
 * reapplied by Init on every resume.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncall.support.EULA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own spinner listener, so each country selection re-runs
 * GetNumberAndCountryCode and refreshes both the number field and the shown prefix.
 */
public class RegisterActivity
	extends Activity
	implements	AdapterView.OnItemSelectedListener
{
	private static final String	logTag	= RegisterActivity.class.getName();

	protected WebView webView = null;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the destroyed
	 * activity, so a newer instance's reference is not wiped by an older one.
	 */
	protected static RegisterActivity instance;
	/**
	 * Re-read from a string resource on each SendWebRequest, and set to 443 when that string does
	 * not parse as an int.
	 */
	private static int ActivationPort;
	private static String ActivationHost;
	private static String ActivationPage;
	protected static String RegistrationPage;
	protected static String LinkPageUrl;
	protected static String LinkPageDisplay;
	protected static int colourEnabled;
	
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	public static String Error_No_Token;
	public static String Error_Unknown_Error;
	public static String Error_HTTP;
	public static String Error_URI;
	public static String Text_Number;
	public static String Text_PIN;
	public static String Text_Activation_SMS_Sent;
	
	/**
	 * A SIM line number keeps its leading '+' when it is longer than this many characters; the '+'
	 * is stripped only when the length is at most this value.
	 */
	protected static int	maxDigits	= 14;					// for SIM CardNumber Neglect
	/**
	 * Overwritten by CountryCodeAdapter with the position of "US" in the ISO list, which is -1
	 * when no row has that ISO code.
	 */
	protected static int	defaultIndex	= 0;
	/**
	 * Reply keys are compared against the first semicolon-separated token of the server reply:
	 * SUCCESS with contains, the others with equalsIgnoreCase.
	 */
	protected final static String	TRYAGAIN			= "TRYAGAIN";
	protected final static String	SUCCESS			= "SUCCESS";
	protected final static String	WRONGNUMBERFORMAT	= "WRONGNUMBERFORMAT";
	protected final static String	WRONGPARAMETERS	= "WRONGPARAMETERS";
	protected final static String	NOSUCHPREFIX	= "NOSUCHPREFIX";
	protected static String Text_Register;
	protected static String Text_Please_Wait;

	
    protected final static String 	EXTRA_COUNTRY_CODE	= "EXTRA_COUNTRY_CODE";

	protected EditText				editTextMobileNumber;
	protected TextView				textViewCountryCode;
	protected Button				buttonEnterCode;
	protected Button				buttonLetsStart;
	protected TelephonyManager		telephonyManager;
	protected Spinner				spinnerCountry;
	protected int					selectedCountryCode	= defaultIndex;
	/**
	 * Parallel lists: index i of all three comes from the same CSV row. The adapter returns the
	 * code, shows the country name, and Init looks up the SIM's ISO code to find a position.
	 */
	protected List<String>			countryCodes		= new ArrayList<String>();
	protected List<String>			countryList			= new ArrayList<String>();
	protected List<String>			countryIsoList		= new ArrayList<String>();
	protected String				prefix;
	protected String				phoneNumber;
	/**
	 * Only assigned when a reply has a second token, so a one-token reply leaves the previous
	 * reply's message in place.
	 */
	protected String				serverMessage;				// Message returned by the server
	protected ProgressDialog progress;
	/**
	 * Static so that CloseRegisterAlertDialog and CloseEULA can reach the dialogs from onPause.
	 */
	public static AlertDialogOk registerAlertDialog;
	public static EULA eula = null;

	/**
	 * Finishes whichever instance is current and does nothing when none is alive.
	 */
	public static void Close()
	{
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The position goes both into Session, for Init on resume, and into the bundle, for
		// recreation after the activity is killed.
		int selectedCountry = spinnerCountry.getSelectedItemPosition();
		Session.SelectedCountryCode = selectedCountry;
		outState.putInt(EXTRA_COUNTRY_CODE, selectedCountry);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		instance = this;

		// Created in code and never added to the layout; it only fetches the activation page and
		// runs the JavaScript hand-back.
		webView = new WebView(instance);

		RegistrationPage = getResources().getString(R.string.registration_page);
		LinkPageUrl = getResources().getString(R.string.link_page_url);
		LinkPageDisplay = getResources().getString(R.string.link_page_display);
		
		Text_Register = getResources().getString(R.string.Text_Register);
		Text_Please_Wait = getResources().getString(R.string.Text_Please_Wait);

		Error_Server_Error = getString(R.string.Error_Server_Error);
		Error_Network_Error = getString(R.string.Error_Network_Error);
		Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
		Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
		Error_Token_Expired = getString(R.string.Error_Token_Expired);
		Error_No_Token = getString(R.string.Error_No_Token);
		Error_Unknown_Error = getString(R.string.Error_Unknown_Error);
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";
		Text_Number = getString(R.string.Text_Number);
		Text_PIN = getString(R.string.Text_PIN);
		Text_Activation_SMS_Sent = getResources().getString(R.string.Text_Activation_SMS_Sent);
		ActivationHost = getResources().getString(R.string.activation_host);
		ActivationPage = getResources().getString(R.string.quick_register_page);

		// The adapter reads the whole country list synchronously in its constructor, so the lists
		// and defaultIndex are filled before the spinner is bound and before Init runs.
		CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(this);
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		spinnerCountry.setOnItemSelectedListener(this);
		spinnerCountry.setAdapter(countryCodeAdapter);
		spinnerCountry.setPrompt("Select Country");

		// Selection restored here and again in onRestoreInstanceState, but Init on resume can
		// still override it from the SIM or Session.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_COUNTRY_CODE)) {
			// Set the selected country code from the saved instance state
			selectedCountryCode = savedInstanceState.getInt(EXTRA_COUNTRY_CODE);
			spinnerCountry.setSelection(selectedCountryCode);
		}

		editTextMobileNumber = (EditText) findViewById(R.id.editTextMobileNumber);
		textViewCountryCode = (TextView) findViewById(R.id.textViewCountryCode);

		buttonLetsStart = (Button) findViewById(R.id.buttonLetsStart);
		buttonLetsStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activate();
			}
		});
		buttonEnterCode = (Button) findViewById(R.id.buttonEnterCode);
		buttonEnterCode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Enter Code opens ProvisioningActivity; SendWebRequest makes this button visible
				// once a request has been started.
				Intent provisoningIntent = new Intent(RegisterActivity.this, ProvisioningActivity.class);
				startActivity(provisoningIntent);
			}
		});
		
		buttonEnterCode = (Button) findViewById(R.id.buttonEnterCode);

		telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		// A new EULA is made on each create and kept in the static field so onPause can close it.
		eula = new EULA(this);
		eula.ShowWithAgreement();
	}

	protected String GetIMEI(TelephonyManager telephonyManager)
	{
		String deviceIMEI = "" + telephonyManager.getDeviceId();
		return deviceIMEI;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_COUNTRY_CODE)) {
				selectedCountryCode = savedInstanceState.getInt(EXTRA_COUNTRY_CODE);
				spinnerCountry.setSelection(selectedCountryCode);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs after onCreate and onRestoreInstanceState, so its choice of country is applied
		// last.
		Init();
	}

	@Override
	protected void onPause()
	{
		// Dialogs are closed before pausing, and the current selection and typed number are saved
		// to Session so the next Init can restore them.
		CloseRegisterAlertDialog();
		CloseEULA();
		Session.SelectedCountryCode = spinnerCountry.getSelectedItemPosition();
		Session.EnteredSubscriberNumber = editTextMobileNumber.getText().toString();
		
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}


	public void CloseRegisterAlertDialog() {
		if (registerAlertDialog != null) {
			registerAlertDialog.Confirm();
		}
	}
	
	public void CloseEULA() {
		if (eula != null) {
			eula.Close();
		}		
	}
	
	protected void Init()
	{
		// Order of choice: a SIM ISO match, otherwise defaultIndex, then any saved Session
		// position (not -1) overrides both. For example, a SIM ISO of "de" becomes "DE"; if it is
		// found at 5 the spinner goes to 5, unless Session holds 12, which wins. A non-empty
		// Session number then refills the field.
		String isoCountry = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());
		if (isoCountry != null) {
			int index = countryIsoList.indexOf(isoCountry);
			if (index > -1) {
				spinnerCountry.setSelection(index, true);
			}
			else {
				spinnerCountry.setSelection(defaultIndex);
			}
		}
		if (Session.SelectedCountryCode != -1) {
			spinnerCountry.setSelection(Session.SelectedCountryCode);
		}
		if (!Session.EnteredSubscriberNumber.equalsIgnoreCase("")) {
			editTextMobileNumber.setText(Session.EnteredSubscriberNumber);
		}
	}
	
	protected void GetNumberAndCountryCode()
	{
		// The spinner item is the bare code from countryCodes, with no '+'.
		String prefix = (String) spinnerCountry.getSelectedItem();
		String number = telephonyManager.getLine1Number();
		// check the lengh of the MobileNumber
		if (!IsNullOrEmpty(number) && number.length() <= RegisterActivity.maxDigits) {
			number = telephonyManager.getLine1Number().replace("+", "");
		}
		if (number != null) {
			if (number.startsWith(prefix)) {
				// replaceFirst treats the prefix as a regular expression; for a digits-only code
				// this is a literal match.
				number = number.replaceFirst(prefix, "");
			}

			editTextMobileNumber.setText(number);
		}

		// The bare code is shown as-is, and Activate removes any '+' before sending.
		textViewCountryCode.setText(prefix);
	}

	/**
	 * Applies the same '+' stripping as GetNumberAndCountryCode, but returns "0" when the SIM
	 * reports no number, so the result is never null or empty.
	 */
	protected String TryGetPhoneNumber()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		String number = telephonyManager.getLine1Number();

		if (!IsNullOrEmpty(number) && number.length() <= RegisterActivity.maxDigits) {
			number = telephonyManager.getLine1Number().replace("+", "");
		}

		if (IsNullOrEmpty(number)) {
			number = "0";
		}
		return number;
	}

	protected void Activate()
	{
		String mobileNumber = editTextMobileNumber.getText().toString();
		String countryCode = textViewCountryCode.getText().toString();
		Activate(mobileNumber, countryCode);
	}
	
	/**
	 * Does nothing unless both values are non-empty. Leading zeros are removed one per pass, so
	 * "0015112" becomes "15112", and any '+' is dropped from the code. Dismissing the progress
	 * dialog stops the WebView load, which is also how a cancelled request ends.
	 */
	public void Activate(String mobileNumber, String countryCode)
	{
		if (!IsNullOrEmpty(mobileNumber) && !IsNullOrEmpty(countryCode)) {
			String phoneNumber = Session.ReplaceInvalidDigits(mobileNumber);
			while (phoneNumber.startsWith("0")) {
				phoneNumber = phoneNumber.replaceFirst("0", "");
			}
			countryCode = countryCode.replace("+", "");
			progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
			progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (webView != null) {
						webView.stopLoading();
					}
				}
			});
			progress.show();

			try {
				SendWebRequest(phoneNumber, countryCode);
			}
			catch (URISyntaxException e) {
				Session.logMessage(logTag, "Bad URL", e);
			}
		}
	}
	
	/**
	 * Title comes from Text_Activation_SMS_Sent and the body is the server's message. OK only
	 * dismisses the dialog, and the method always returns true.
	 */
	private boolean ShowActivationSuccess(String message)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView textView = new TextView(this);
		builder.setTitle(Text_Activation_SMS_Sent);
		textView.setText(message);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(textView);
		builder.setCancelable(true);
		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// do nothing
			}
		});

		builder.show();

		return true;
	}
	
	/**
	 * phoneNumber and prefix are stored in fields because processHTML later reads prefix to save
	 * the country code. Example: phone "15112345678", prefix "49", locale "de_DE" gives the query
	 * "cli=15112345678&pf=49&lang=de_DE".
	 */
	protected void SendWebRequest(String phoneNumber, String countryCode)
		throws URISyntaxException
	{
		String lang = java.util.Locale.getDefault().toString();

		this.phoneNumber = phoneNumber;
		this.prefix = countryCode;

		try {
			String portString = getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(portString);
		} catch(Exception e) {
			ActivationPort = 443;
		}
		String query = "cli=" + this.phoneNumber + "&pf=" + this.prefix + "&lang=" + lang;	
		URI url = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");
		
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type","text/plain; charset=utf-8");
		headers.put("Accept-Language",lang);
		
		// WebView work is posted to the UI thread. Each request re-registers the JavaScript bridge
		// and client on the same WebView before loading.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.getSettings().setJavaScriptEnabled(true);
				webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView  view, String url) {
						// http, https and file URLs are loaded in this same WebView and any other
						// scheme is ignored. Because true is always returned, the WebView never
						// follows a navigation by itself.
						if (url.toLowerCase(Locale.getDefault()).startsWith("http") || url.toLowerCase(Locale.getDefault()).startsWith("https") || url.toLowerCase(Locale.getDefault()).startsWith("file")) {
							view.loadUrl(url);
						}
						return true;
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						ShowMessageWithOk(description);
					}
				    @Override
				    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				        // A certificate problem cancels the load instead of proceeding, then shows
				        // the network error and closes the progress dialog.
				        handler.cancel();
				        ShowMessageWithOk(Error_Network_Error);
				        if (progress != null) {
				            progress.cancel();
				        }
				    }
				    @Override
				    public void onPageFinished(WebView view, String url) {
				        // Hand the loaded page back to LoadListener.processHTML
				        view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				    }
				    @Override
				    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				            super.onPageStarted(view, url, favicon);
				    }
					
				});
				
				// The map is sent as extra request headers on this GET; toASCIIString
				// percent-encodes any non-ASCII characters in the URI.
				webView.loadUrl(url.toASCIIString(), headers);
				
				// Set Enter Code button to visible
				buttonEnterCode.setVisibility(View.VISIBLE);

			}
		});

	}
	
	/**
	 * Only a null or zero-length string counts as empty; whitespace is not.
	 */
	protected boolean IsNullOrEmpty(String string)
	{
		return (string == null) || (string.equalsIgnoreCase(""));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Reached on every selection change, so the number field is overwritten from the SIM
		// whenever getLine1Number returns non-null.
		GetNumberAndCountryCode();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	public class CountryCodeAdapter
		extends BaseAdapter
		implements SpinnerAdapter
	{

		protected Activity	activity;

		public CountryCodeAdapter(Activity activity)
		{
			this.activity = activity;
			GetCountryCodes(activity);
		}

		/**
		 * Each line is "code,country,iso", so "49,Germany,DE" appends 49, Germany and DE to the
		 * three lists. A line with fewer than three fields throws, which is logged by the outer
		 * catch; rows read before it are kept and the stream is still closed by the finally block.
		 */
		public void GetCountryCodes(Activity activity)
		{
			try {
				InputStream inputStream = activity.getResources().openRawResource(R.raw.country_list);
				InputStreamReader inputreader = new InputStreamReader(inputStream);
				BufferedReader bufferedreader = new BufferedReader(inputreader);
				String line;

				try {
					while ((line = bufferedreader.readLine()) != null) {
						String[] RowData = line.split(",");
						String code = RowData[0];
						String country = RowData[1];
						String iso = RowData[2];

						countryCodes.add(code);
						countryList.add(country);
						countryIsoList.add(iso);
					}
					defaultIndex = countryIsoList.indexOf("US");
				}
				catch (IOException e) {

				}
				finally {
					try {
						inputStream.close();
					}
					catch (IOException e) {
						Session.logMessage(this.getClass().getName(), "Exception reading country codes", e);
					}
				}
			}
			catch (Exception ex) {
				Session.logMessage(this.getClass().getName(), "Exception reading country codes", ex);
			}
		}

		@Override
		public int getCount()
		{
			// Since the three lists grow together, any of their sizes gives the row count.
			return countryList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// The code string returned here is what GetNumberAndCountryCode reads through
			// getSelectedItem.
			return countryCodes.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;

			// A recycled row view is refilled instead of inflating a new one.
			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.spinner_country_code, null);
			}
			else {
				view = convertView;
			}

			TextView textViewCountryName = (TextView) view.findViewById(R.id.textViewCountryName);
			TextView textViewCountryCode = (TextView) view.findViewById(R.id.textViewCountryCode);

			String country = countryList.get(position);
			String countryCode = countryCodes.get(position);

			textViewCountryName.setText(country);
			// The '+' is added only for display; the stored code stays bare.
			textViewCountryCode.setText("+" + countryCode);

			return view;
		}
	}

	/* An instance of this class will be registered as a JavaScript interface */
	protected class LoadListener
	{
		/**
		 * These exact strings are removed from the page HTML before parsing, and any other markup
		 * stays in the text.
		 */
		protected final static String Head =		"<html><head></head><body>";
		protected final static String Tail =		"</body></html>";
		protected final static String PreStart =	"<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
		protected final static String PreEnd =		"</pre>";
		
		@JavascriptInterface
		public void processHTML(final String html)
		{	
			// JavaScript bridge calls arrive on a WebView background thread, so dialogs and the
			// progress dialog are handled on the UI thread.
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
			//Server Response
			String responseStr = html.replace(LoadListener.Head, "").replace(LoadListener.PreStart, "").replace(LoadListener.PreEnd, "").replace(LoadListener.Tail, "");
			
			// Example: "SUCCESS;Code sent" gives key "SUCCESS" and serverMessage "Code sent".
			// split yields zero tokens only when the text consists entirely of semicolons.
			String[] tokens = responseStr.split(";");
			if (tokens.length == 0) {
				ShowMessageWithOk(Error_Server_Error);	
			}
			else {
				String key = tokens[0];
				if (tokens.length > 1) {
					serverMessage = tokens[1];
				}
				
				// Because SUCCESS is matched with contains, extra text around it in the key still
				// counts. The stored prefix is parsed and saved as Preference.CountryCode, so "49"
				// becomes 49. An unknown key shows no dialog but still reaches the progress close
				// below.
				if (key.contains(SUCCESS)) {
					responseStr = responseStr.replace(SUCCESS, "");
					try {
						int countryCode = Integer.parseInt(prefix);
						Preferences.setInt(Preference.CountryCode, countryCode);
					} catch(NumberFormatException e) {
						Session.logMessage(logTag, "Country Code was not a number", e);
					}
					ShowActivationSuccess(serverMessage);
				}
				else if (key.equalsIgnoreCase(WRONGPARAMETERS)) {
					ShowMessageWithOk(serverMessage);
				}
				else if (key.equalsIgnoreCase(WRONGNUMBERFORMAT)) {
					ShowMessageWithOk(serverMessage);
				}
				else if (key.equalsIgnoreCase(NOSUCHPREFIX)) {
					ShowMessageWithOk("Invalid Country Code");
				}
				
				
				// Close progress
				if (progress != null) {
					// Cancelling dismisses the dialog, which fires its dismiss listener and stops
					// the WebView load.
					progress.cancel();
				}
			}
			}
			});
		}       
	}
	
	/**
	 * Shows nothing once the activity is finishing and returns whether a dialog was shown; the OK
	 * button only dismisses it.
	 */
	private boolean ShowMessageWithOk(final String message)
	{
		boolean messageDisplayed = false;
		if (!isFinishing()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView view = new TextView(this);
			view.setText(message);
			view.setGravity(Gravity.CENTER);
			builder.setView(view);

			// Set up the buttons
			builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			
			builder.show();
			messageDisplayed = true;
		}
		else {
			messageDisplayed = false;
		}
		return messageDisplayed;
	}
}
