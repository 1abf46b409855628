/*
 * Registration screen where the user picks a country, enters a mobile number, accepts the terms
 * and requests activation. requestActivation builds an HTTPS URI carrying the number, prefix,
 * locale and download token, loads it through RegisterTask and shows a wait dialog whose dismissal
 * stops the load. RegisterTask reads the reply as status;message: on success it stores the
 * pending-registration flag and the country code (and area code for prefix 1), shows the SMS-sent
 * dialog and reveals the enter-code button; known error statuses show an error. CountryCodeAdapter
 * fills three parallel lists owned by the activity, and each spinner selection copies the code and
 * the device's own number into the fields. On every resume the spinner moves to the SIM's country.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.reply.WebViewController;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends StatisticsActivity implements AdapterView.OnItemSelectedListener {

	// ----------------------------------------------------------------------
	// Static fields
	// ----------------------------------------------------------------------

	private static String activationHost;
	/**
	 * Host, page and port are re-read from resources on each activation request; the port falls
	 * back to 443 when its resource does not parse as an integer.
	 */
	private static String quickRegisterPage;
	private static int activationPort;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at that screen, so
	 * closeRegistration finishes the newest open screen or does nothing.
	 */
	protected static RegisterActivity instance = null;

	protected static String registrationPage;
	protected static String linkPageUrl;
	protected static String linkPageDisplay;

	protected static String registerText;
	protected static String waitText;

	public static String numberLabel;
	public static String pinLabel;
	public static String activationSmsSentText;

	public static String selectCountryPrompt;

	/**
	 * Device numbers longer than this keep their '+' in updateCountryFields and so never match the
	 * dialing code.
	 */
	protected static int maxNumberLength = 19;

	/**
	 * Index reported by CountryCodeLoader when the adapter loads; selected when the SIM's country
	 * is not in the list.
	 */
	protected static int defaultCountryIndex = 0;

	// ----------------------------------------------------------------------
	// Instance fields
	// ----------------------------------------------------------------------
	protected Spinner countrySpinner;

	protected EditText mobileNumberField;
	protected TextView countryCodeView;
	protected ToggleButton agreeToggle;
	protected Button startButton;
	protected Button enterCodeButton;
	protected Button reregisterButton;
	protected TextView eulaView;

	protected ProgressDialog progressDialog;

	protected TelephonyManager telephonyManager;

	/**
	 * Parallel lists filled by CountryCodeAdapter: the same index gives a country's dialing code,
	 * display name and ISO code.
	 */
	protected List<String> countryCodes = new ArrayList<String>();
	protected List<String> countryNames = new ArrayList<String>();
	protected List<String> countryIsoCodes = new ArrayList<String>();

	/**
	 * Created by RegisterTask only after a successful reply; dismissed in onPause.
	 */
	protected BaseDialog activationProgressDialog = null;


	{
		activityType = "I";
	}

	// ----------------------------------------------------------------------
	// Public Static Methods
	// ----------------------------------------------------------------------
	public static void closeRegistration() {
		// Finishes the screen recorded in instance; does nothing when none is open.
		if (instance != null) {
			instance.finish();
		}
	}

	// ----------------------------------------------------------------------
	// Instance Methods
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	// Protected Instance Methods
	// ----------------------------------------------------------------------

	protected boolean isBlankString(String s) {
		return StringUtils.isBlank(s);
	}

	/**
	 * Sends the number and prefix to the activation server and shows a
	 * progress dialog while the request is running.
	 * 
	 * @param number
	 * @param prefix
	 */
	public void requestActivation(String number, String prefix) {
		// A blank number only moves focus to the field and sends no request.
		if (isBlankString(number)) {
			mobileNumberField.requestFocus();
			return;
		}

		// A blank prefix sends nothing and shows nothing. Leading zeros are removed one at a time,
		// so 00123 becomes 0123 and then 123, and the prefix loses its '+', so +44 is sent as 44.
		if (!isBlankString(prefix)) {
			number = Session.normalizeNumber(number);
			while (number.startsWith("0")) {
				number = number.replaceFirst("0", "");
			}
			prefix = prefix.replace("+", "");

			activationHost = getResources().getString(R.string.activation_host);
			quickRegisterPage = getResources().getString(R.string.quick_register_page);

			try {
				activationPort = Integer.parseInt(getResources().getString(R.string.activation_port));
			} catch (Exception ex) {
				activationPort = 443;
			}
			

			// If the URI cannot be built, no request is sent and no dialog is shown.
			try {
				// Tag of the form language-country from the default locale, such as en-US.
				String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
				StringBuilder sb = new StringBuilder();
				sb.append("cli=").append(number);
				sb.append("&pf=").append(prefix);
				sb.append("&lang=").append(language);
				sb.append("&dt=").append(Settings2.getString(SettingKey.DownloadToken));
				
				// The multi-argument URI constructor quotes characters that are illegal in a
				// query, so the values are appended raw above.
				URI uri = new URI("https", "", activationHost, activationPort, quickRegisterPage, sb.toString(), "");

				// Final so the dismiss listener below can stop this same task; loadPage is called
				// with a null map.
				final RegisterTask at = new RegisterTask(this, uri, prefix, number);
				at.loadPage((Map) null);

				final String message = getResources().getString(R.string.Text_Please_Wait);

				progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(message);
				
				// Dismissal by the user or by onLoadErrorMessage after a reply also stops the page
				// load.
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (at != null) {
							at.stopLoading();
						}
					}
				});
				progressDialog.show();
				
			} catch (URISyntaxException ex) {
			}
		}
	}

	protected void showReregistration() {
		startActivity(new Intent(this, com.peltadex.android.horizoncalllibrary.layout.ReregisterActivity.class));

	}

	protected void showEula() {
		AppContext.showEula(this);
	}

	protected void hideKeyboard() {
		if (mobileNumberField != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mobileNumberField.getWindowToken(), 0);
		}
	}

	protected void selectSimCountry() {
		// The SIM's ISO code is uppercased to match the ISO list; a code not in the list selects
		// defaultCountryIndex. A changed selection is reported to onItemSelected, which refills
		// the code and number fields.
		String countryCode = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());

		if (countryCode != null) {
			int index = countryIsoCodes.indexOf(countryCode);
			if (index > -1) {
				countrySpinner.setSelection(index, true);
			}
			else {
				countrySpinner.setSelection(defaultCountryIndex);
			}
		}
	}

	/**
	 * Shows the selected dialing code and fills the number field from the device's line number
	 * with that code removed from its start; for code 44 and line number +447700900123, the '+' is
	 * dropped and then 44, leaving 7700900123.
	 */
	protected void updateCountryFields() {
		String code = (String) countrySpinner.getSelectedItem();

		String phoneNumber = telephonyManager.getLine1Number();
		if (!isBlankString(phoneNumber) && phoneNumber.length() <= maxNumberLength) {
			phoneNumber = telephonyManager.getLine1Number().replace("+", "");
		}
		
		// A device without a line number leaves the number field as it is; only the code label
		// changes.
		if(phoneNumber != null) {
			if(phoneNumber.startsWith(code)) {
				phoneNumber = phoneNumber.replaceFirst(code, "");
			}
			
			mobileNumberField.setText(phoneNumber);
		}
		
		countryCodeView.setText(code);
	}

	protected void startRegistration() {

		// Activation is requested only while the terms toggle is on; otherwise a dialog asks the
		// user to agree first.
		if (agreeToggle.isChecked()) {
			requestActivation(mobileNumberField.getText().toString(), countryCodeView.getText().toString());
		} else {
			new OkDialog(this, "", Strings.agreeToTermsMessage).show();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Back leaves this screen only once the app is already configured; before that, the press
		// is ignored.
		if (Settings2.getBoolean(SettingKey.AlreadyConfigured)) {
			super.onBackPressed();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		instance = this;

		registrationPage = getResources().getString(R.string.registration_page);
		linkPageUrl = getResources().getString(R.string.link_page_url);
		linkPageDisplay = getResources().getString(R.string.link_page_display);

		registerText = getResources().getString(R.string.Text_Register);
		waitText = getResources().getString(R.string.Text_Please_Wait);

		numberLabel = getString(R.string.Text_Number);
		pinLabel = getString(R.string.Text_PIN);
		activationSmsSentText = getString(R.string.Text_Activation_SMS_Sent);

		selectCountryPrompt = getString(R.string.Text_Select_Country);

		// Creating the adapter loads the country lists and defaultCountryIndex before the spinner
		// first reads them.
		CountryCodeAdapter adapter = new CountryCodeAdapter(this);

		countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
		countrySpinner.setOnItemSelectedListener(this);
		countrySpinner.setAdapter(adapter);
		countrySpinner.setPrompt(selectCountryPrompt);

		mobileNumberField = (EditText) findViewById(R.id.editTextMobileNumber);

		countryCodeView = (TextView) findViewById(R.id.textViewCountryCode);

		agreeToggle = (ToggleButton) findViewById(R.id.toggleButtonAgree);

		startButton = (Button) findViewById(R.id.buttonLetsStart);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startRegistration();
			}
		});

		enterCodeButton = (Button) findViewById(R.id.buttonEnterCode);
		enterCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(RegisterActivity.this, ProvisioningActivity.class);
				startActivity(i);
			}
		});

		reregisterButton = (Button) findViewById(R.id.buttonShowReregistration);
		reregisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showReregistration();
			}
		});

		eulaView = (TextView) findViewById(R.id.textViewViewEula);
		eulaView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showEula();
			}
		});

		// Read by selectSimCountry and updateCountryFields for the SIM country and the device's
		// line number.
		telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

	}

	/** {@inheritDoc} */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Any selection, by the user or by selectSimCountry, refreshes the code label and the
		// number field.
		updateCountryFields();
	}

	/** {@inheritDoc} */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		hideKeyboard();
		if (activationProgressDialog != null) {
			// The SMS-sent dialog from a successful reply is closed whenever the screen is paused.
			activationProgressDialog.dismissDialog();
		}
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();

		// The enter-code button is shown only while a registration is pending, as stored by
		// RegisterTask on success.
		if (Settings2.getBoolean(SettingKey.RegisterInProgress)) {
			enterCodeButton.setVisibility(View.VISIBLE);
		} else {
			enterCodeButton.setVisibility(View.GONE);
		}

		// Each resume selects the SIM's country again, which refills the number field from the
		// device.
		selectSimCountry();
	}

	// ----------------------------------------------------------------------
	// Protected Classes
	// ----------------------------------------------------------------------
	protected class RegisterTask extends WebViewController {

		/**
		 * Prefix and cleaned number from requestActivation; stored as settings only when the reply
		 * reports success.
		 */
		String countryCode;
		String number;

		/**
		 * Create a task for the activation process to be called from an
		 * Activity.
		 * 
		 * @param activity
		 * @param uri
		 *            the URI to connect to
		 * @param countryCode
		 *            the country code used to set {@link SettingKey#CountryCode}
		 * @param telephoneNumber
		 *            the telephone number used to set the area code
		 */
		public RegisterTask(Activity activity, URI uri, String countryCode, String telephoneNumber) {
			super(activity, uri);

			this.countryCode = countryCode;
			this.number = telephoneNumber;
		}
		
		/**
		 * Shows the SMS-sent dialog with the server's message and keeps it in
		 * activationProgressDialog so onPause can close it; always returns true.
		 */
		private boolean showActivationProgress(Activity parent, String message) {
			
			activationProgressDialog = new BaseDialog(parent, activationSmsSentText, message);
			
			activationProgressDialog.show3();

			return true;
		}

		@Override
		protected void onLoadErrorMessage(String msg) {
			
			// Replies are read as status;message, so SUCCESS;Code sent gives status SUCCESS and
			// message Code sent. An empty reply shows the generic server error and then matches
			// none of the statuses below.
			String[] responseParts = msg.split(";");
			if(responseParts.length == 0 || msg.equals("")){
				showError(serverErrorText);
			}
			
			String status = responseParts.length > 0 ? responseParts[0] : "";
			String message = "";
			if(responseParts.length > 1) {
				message = responseParts[1];
			}
			
			// Matched with contains, so any status text that includes SUCCESS counts as success.
			if (status.contains("SUCCESS")) {
				// set the provisioning flag, to know that registration is in
				// progress
				
				msg.replace("SUCCESS", "");
				Settings2.setBoolean(SettingKey.RegisterInProgress, true);
				try{
					
					// A prefix that is not an integer leaves the country and area codes unset,
					// while the rest of the success path still runs. For prefix 1 the first three
					// digits become the area code, so number 2125550100 stores 212.
					int countryCodeInt = Integer.parseInt(countryCode);
					Settings2.setInt(SettingKey.CountryCode, countryCodeInt);

					if(countryCodeInt == 1){
						int areaCode = Integer.parseInt(number.substring(0, 3));
						Settings2.setInt(SettingKey.AreaCode, areaCode);
					}
				} catch(NumberFormatException nfe){
					
				}
				
				showActivationProgress(activity, message);
				
				// Posted to the UI thread; this matches onResume, which also shows the button
				// while registration is pending.
				RegisterActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						enterCodeButton.setVisibility(View.VISIBLE);
					}
				});
			} else{
				// Wrong-parameter and wrong-format replies show the server's message, a missing
				// prefix shows fixed text, and any other status shows nothing.
				if(status.equalsIgnoreCase("WRONGPARAMETERS")){
					showError(message);
				} else if(status.equalsIgnoreCase("WRONGNUMBERFORMAT")){
					showError(message);
				} else if(status.equalsIgnoreCase("NOSUCHPREFIX")){
					showError("Invalid Country Code");
				}
			}
			
			// Closing the wait dialog also fires its dismiss listener, which stops the page load.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}
	}
	
	
	
	
	
	/**
	 * The list adapter for the country list that is displayed in the spinner.
	 */
	public class CountryCodeAdapter extends BaseAdapter implements android.widget.SpinnerAdapter {

		/**
		 * Supplies the layout inflater for spinner rows.
		 */
		protected Activity activity;

		public CountryCodeAdapter(Activity activity) {
			this.activity = activity;

			loadCountries(activity);
		}

		/**
		 * Loads the country data from the ISO resource.
		 * 
		 * @param activity
		 *            The currently active activity that provides the context for
		 *            accessing resources.
		 */
		public void loadCountries(Activity activity) {
			CountryCodeLoader ccl = new CountryCodeLoader();
			// Fills the activity's three shared lists; the loader also reports the index that
			// becomes defaultCountryIndex.
			ccl.loadCountries(activity, countryCodes, countryNames, countryIsoCodes, "");

			defaultCountryIndex = ccl.getCountryIndex();
		}

		@Override
		public int getCount() {
			return countryNames.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is the dialing code without '+', which updateCountryFields reads back as
			// the selected item.
			return countryCodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row passed in by the spinner is reused; only a missing one is inflated.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.spinner_country_code, null);
			}

			TextView countryNameView = (TextView) convertView.findViewById(R.id.textViewCountryName);
			TextView countryCodeView = (TextView) convertView.findViewById(R.id.textViewCountryCode);

			String countryName = countryNames.get(position);
			String countryCode = countryCodes.get(position);

			countryNameView.setText(countryName);
			// Codes are stored without '+', which is added only for display.
			countryCodeView.setText("+" + countryCode);

			return convertView;
		}
	}
}
