/*
 * Lets the user register again with a phone number and PIN. onCreate copies two resource flags
 * into Settings2, loads the country lists and prefills the number field from the SIM's country and
 * line number. Tapping the reregister button runs Activate, which reads both fields, ignores empty
 * input and passes them to register. register runs a ReRegisterTask and stores the number in
 * Session. The three country lists share indexes, so the index findSimCountryIndex finds in the
 * ISO list also picks the dial code that prefillPhoneNumber uses.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.tasks.ReRegisterTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

public class ReregisterActivity extends StatisticsActivity {
	protected EditText phoneNumberField;
	protected EditText pinField;
	protected static Button backButton;
	protected static Button reregisterButton;

	protected TelephonyManager telephonyManager;

	/**
	 * Parallel lists filled by CountryCodeLoader in onCreate; index i of each refers to the same
	 * country, so an index found in countryIsoCodes is used to read dialCodes.
	 */
	protected List<String> dialCodes = new ArrayList<String>();
	protected List<String> countryNames = new ArrayList<String>();
	protected List<String> countryIsoCodes = new ArrayList<String>();

	/**
	 * Line numbers longer than this are put in the field as read, without the '+' removal or
	 * leading-zero rewrite in prefillPhoneNumber.
	 */
	protected static int maxNumberLength = 16;
	protected static int minPinLength = 7;
	protected static int defaultCountryIndex = 0;
	protected static int unsetIndex = -1;

	private static final String logTag = ReregisterActivity.class.getName();

	public static boolean registrationInProgress = false;
	private ProgressDialog progressDialog;

	/**
	 * Sets the static activityType at class load; onCreate sets it again before super.onCreate
	 * because another activity class, such as RingingActivity, writes the same static field.
	 */
	static
	{
		activityType = "J";
	}

	public void Activate(View view) {
		String number = phoneNumberField.getText().toString();
		String pin = pinField.getText().toString();

		// Either field empty or null ends the tap silently, with no message and no task started.
		if (isEmpty(number) || isEmpty(pin)) {
			return;
		}

		// Protocol and I/O failures from register are only logged; the screen stays open with the
		// entered values.
		try {
			register(number, pin);
		} catch (ClientProtocolException e) {
			Session.logError(logTag, "", e);
		} catch (IOException e) {
			Session.logError(logTag, "", e);
		}

	}

	protected int findSimCountryIndex() {
		// The SIM ISO code is upper-cased to match countryIsoCodes; a code not in the list gives
		// -1, which onCreate replaces with defaultCountryIndex.
		String simCountryIso = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());
		int index = -1;
		if (simCountryIso != null) {
			index = countryIsoCodes.indexOf(simCountryIso);
		}
		return index;
	}

	protected void prefillPhoneNumber(int countryIndex) {
		String dialCode = dialCodes.get(countryIndex);
		String line1Number = telephonyManager.getLine1Number();

		if (StringUtils.isNotEmpty(line1Number)) {
			// Only numbers up to maxNumberLength characters are rewritten: the '+' is dropped and
			// one leading 0 is swapped for the dial code, e.g. "0821234567" with dial code "27"
			// becomes "27821234567", while a number without a leading 0 just loses its '+'.
			if (line1Number.length() <= maxNumberLength) {
				line1Number = telephonyManager.getLine1Number().replace("+", "");
				if (line1Number.startsWith("0")) {
					line1Number = dialCode + line1Number.replaceFirst("0", "");
				}
			}
		}

		// A null line number leaves the field untouched; any non-null one is shown, even when
		// empty or too long to rewrite.
		if (line1Number != null) {
			phoneNumberField.setText(line1Number);
		}
	}

	public void register(String phoneNumber, String password) throws ClientProtocolException, IOException {
		// The number is stored in Session as soon as Execute returns, without checking any result
		// from the task.
		new ReRegisterTask(this, phoneNumber, password).Execute();
		Session.storePhoneNumber(this, phoneNumber);
	}

	protected boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	protected void hideKeyboard() {
		if (pinField != null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activityType = "J";
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.reregister);
		// Both resource booleans are copied into Settings2 on every create, so code that reads
		// those keys sees this build's configuration.
		boolean registerWithNoSMS = getResources().getBoolean(ResourceIds.BoolRes.Preference_Register_With_No_Sms);
		boolean mustTopUp = getResources().getBoolean(ResourceIds.BoolRes.Preference_Must_Top_Up_Before_Using);
		Settings2.putBoolean(SettingKey.RegisterWithNoSms, registerWithNoSMS);
		Settings2.putBoolean(SettingKey.MustTopUpBeforeUsing, mustTopUp);
		phoneNumberField = (EditText) findViewById(ResourceIds.IdRes.editTextNumber);
		pinField = (EditText) findViewById(ResourceIds.IdRes.editTextPin);

		backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		reregisterButton = (Button) findViewById(ResourceIds.IdRes.buttonReregister);
		reregisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Activate(view);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		CountryCodeLoader ccl = new CountryCodeLoader();
		ccl.loadCountries(this, dialCodes, countryNames, countryIsoCodes, "");

		// The telephony service must be set before findSimCountryIndex and prefillPhoneNumber run,
		// since both read it.
		telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		int countryIndex = defaultCountryIndex;

		int simCountryIndex = findSimCountryIndex();
		countryIndex = (simCountryIndex < 0) ? defaultCountryIndex : simCountryIndex;

		prefillPhoneNumber(countryIndex);
	}

	@Override
	protected void onPause() {
		hideKeyboard();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onStop();
	}

}
