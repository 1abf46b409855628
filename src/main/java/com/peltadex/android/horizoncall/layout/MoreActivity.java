/*
 * Shows and stores the app's advanced call settings: echo cancellation values, keyboard and
 * microphone toggles, GPS coordinates, location tracking, and country and area code. onResume
 * binds to the CallManager service and fills the views from Preferences through LoadSettings.
 * onPause writes the views back through SaveSettings and then unbinds. Most views and strings live
 * in static fields set in onCreate, so static methods such as UpdateGPSCoords and
 * ShowMessageWithOk act on the most recently created instance. Tracking is switched on only when
 * the TrackingAllowed preference is set and a location provider is enabled; otherwise the user is
 * sent to the system location settings, and the outcome is read back in onActivityResult.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntrySetCountryCode;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.Convert;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoreActivity extends Activity implements AdapterView.OnItemSelectedListener {
	private static final String logTag = MoreActivity.class.getName();
	/**
	 * Request code passed to startActivityForResult in ShowEnableLocationSettings and matched in
	 * onActivityResult.
	 */
	protected static final int LOCATION_SETTINGS_REQUEST = 12301;
	/**
	 * SaveSettings stores this default, or the one below, when the matching echo field does not
	 * parse as an integer.
	 */
	public static final int DefaultEchoTailLength = 800;
	public static final int DefaultEchoDelayBufferSize = 24;
	protected static String Text_Country_Area_Code;
	protected static String Text_Country_Code;
	protected static String SharePage;
	protected static String PurchaseDIDPage;
	protected static String AccountPage;
	protected static String HistoryPage;
	protected static String RatePage;
	protected static String Text_App_Number;
	protected static String Error_Login;
	protected Boolean initialRegisterForVoicemailValue;
	/**
	 * Set at the start of onCreate and null until then; ShowMessageWithOk, the about button and
	 * CallerIDAdapter use it as their activity.
	 */
	protected static MoreActivity instance;
	/**
	 * Backing list for CallerIDAdapter; each entry is shown with a "+" prefix.
	 */
	protected static List<String> callerIDList = new ArrayList<String>();
	/**
	 * Shared by every instance; replaced by the bound service on connect and set to null on
	 * disconnect.
	 */
	protected static CallManager callManagerService = new CallManager();
	protected static String version;
	/**
	 * Created with the activity, so ShowToast's posted runnables run on the thread that built the
	 * activity.
	 */
	protected final Handler handler = new Handler();
	protected int showMessageDuration = 2000;
	/**
	 * Guards bindService and unbindService so each bind is paired with at most one unbind.
	 */
	protected boolean isBound;
	protected Button buttonBack;
	protected Button buttonAbout;

	protected ToggleButton toggleButtonAutoSync;
	protected ToggleButton toggleButtonEchoCancel;
	protected ToggleButton toggleButtonForceUnmuteMic;
	protected ToggleButton toggleButtonHideKeyboardOnSendMessage;
	protected ToggleButton toggleButtonEnableTracking;

	/**
	 * The static views below point at the latest instance's views, which lets the static update
	 * methods reach them without an instance.
	 */
	static protected EditText editTextDummy;
	protected LinearLayout linearLayoutBack;
	protected LinearLayout linearLayoutDummyFocus;
	protected static EditText editTextEchoTailLength;
	protected static EditText editTextEchoDelayBufferSize;

	protected static TextView textViewGPSLatitude;
	protected static TextView textViewGPSLongitude;
	protected static TextView textViewShare;
	protected TextView textViewAbout;
	protected static TextView textViewCountryCodeValue;

	protected  RelativeLayout tableRowEnableTracking;

	protected static TextView textViewAreaCode;

	ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the CallManager service to return a CallManager.LocalBinder from
			// onBind.
			callManagerService = ((CallManager.LocalBinder)service).getService();
			Session.logMessage(logTag, "Call Service Connected");
		}

		public void onServiceDisconnected(ComponentName className) {
			callManagerService = null;
			Session.logMessage(logTag, "Call Service has Crashed.");
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception in this block is only logged, so the fields assigned after the failing
		// line stay null.
		try {
			super.onCreate(savedInstanceState);
			// Assigned before the views are set up, because the about button's listener and
			// CallerIDAdapter read it.
			instance = this;
			setContentView(R.layout.more);

			toggleButtonAutoSync = (ToggleButton) findViewById(R.id.toggleButtonAutoSync);
			toggleButtonEchoCancel = (ToggleButton) findViewById(R.id.toggleButtonEchoCancel);
			toggleButtonForceUnmuteMic = (ToggleButton) findViewById(R.id.toggleButtonForceUnmuteMic);
			toggleButtonHideKeyboardOnSendMessage = (ToggleButton) findViewById(R.id.toggleButtonHideKeyboardOnSendMessage);
			toggleButtonEnableTracking = (ToggleButton) findViewById(R.id.toggleButtonEnableTracking);
			textViewAbout = (TextView) findViewById(R.id.textViewAbout);
			editTextDummy = (EditText) findViewById(R.id.editTextDummy);
			editTextEchoTailLength = (EditText) findViewById(R.id.editTextEchoTailLength);
			editTextEchoDelayBufferSize = (EditText) findViewById(R.id.editTextEchoDelayBufferSize);
			textViewGPSLatitude = (TextView) findViewById(R.id.textViewGPSLatitude);
			textViewGPSLongitude = (TextView) findViewById(R.id.textViewGPSLongitude);
			textViewCountryCodeValue = (TextView) findViewById(R.id.textViewCountryCode);
			textViewAreaCode = (TextView) findViewById(R.id.textViewAreaCode);
			tableRowEnableTracking = (RelativeLayout)findViewById(R.id.tableRowEnableTracking);

			Resources resources = getResources();
			AccountPage = resources.getString(R.string.account_page);
			PurchaseDIDPage = resources.getString(R.string.purchase_did_page);
			Text_Country_Code = resources.getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = resources.getString(R.string.Text_Country_Area_Code);

			Error_Login = getString(R.string.Error_Login);

			// Changes are stored only while no call is in progress. Of the buttons given this
			// listener, the auto sync one matches no case and stores nothing here.
			CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!Session.IsCallInProgress()) {
						switch(buttonView.getId()) {
						case R.id.toggleButtonHideKeyboardOnSendMessage:
							Preferences.setBoolean(Preference.HideKeyboardOnSendMessage, isChecked);
							break;
						case R.id.toggleButtonEchoCancel:
							Preferences.setBoolean(Preference.EchoCancel, isChecked);
							break;
						case R.id.toggleButtonForceUnmuteMic:
							Preferences.setBoolean(Preference.ForceUnmutedMic, isChecked);
							break;
						case R.id.toggleButtonShowSponsors:
							Preferences.setBoolean(Preference.ShowSponsorOffers, isChecked);
							break;
						}
					}
				}
			};

			// A click listener rather than a check listener, so only a user tap runs this;
			// setChecked calls from LoadSettings, onActivityResult or the dialog do not.
			toggleButtonEnableTracking.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					boolean isChecked = toggleButtonEnableTracking.isChecked();

					// When tracking cannot be used yet, the button stays checked while the dialog
					// is open. Cancel unchecks it, and a trip to settings is settled in
					// onActivityResult. Turning it off unregisters trackers at once, and the
					// preference is written later by SaveSettings.
					if (isChecked == true) {
						if (IsTrackingEnabled()) {
							CallManager.RegisterTrackers();
						} else {
							ShowEnableLocationSettings();
						}
					} else {
						CallManager.UnregisterTrackers();
					}
				}

			});

			buttonBack = (Button) findViewById(R.id.buttonBack);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});

			buttonAbout = (Button) findViewById(R.id.buttonAbout);

			String aboutText = buttonAbout.getText().toString();

			// The button's label from the layout is passed through Session.ReplaceAppName before
			// being shown.
			buttonAbout.setText(Session.ReplaceAppName(aboutText));

			buttonAbout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					MainActivity.ShowAboutPage(instance);
				}
			});

			// setChecked calls in LoadSettings also fire this listener, which writes the same
			// loaded value back when no call is running.
			toggleButtonAutoSync.setOnCheckedChangeListener(checkListener);
			toggleButtonEchoCancel.setOnCheckedChangeListener(checkListener);
			toggleButtonForceUnmuteMic.setOnCheckedChangeListener(checkListener);
			toggleButtonHideKeyboardOnSendMessage.setOnCheckedChangeListener(checkListener);

			linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);
			linearLayoutBack = (LinearLayout) findViewById(R.id.linearLayoutBack);

			{
				Text_App_Number = resources.getString(R.string.Text_App_Number);
				Text_App_Number = Session.ReplaceAppName(Text_App_Number);
			}

			linearLayoutBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);

			{
				// getPackageInfo throws a checked exception when the package is not found, and the
				// outer catch logs it.
				PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
				version = pInfo.versionName;

			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error creating MoreActivity.", ex);
		}
	}

	public static Activity getInstance() {
		return instance;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, and provider state is checked again, because the user may
		// leave the settings screen without changing anything.
		if (requestCode == LOCATION_SETTINGS_REQUEST) { 
			if (!IsTrackingEnabled()) {
				toggleButtonEnableTracking.setChecked(false);
				Preferences.setBoolean(Preference.EnableTracking, false);
			} else {
				toggleButtonEnableTracking.setChecked(true);
				Preferences.setBoolean(Preference.EnableTracking, true);
				CallManager.RegisterTrackers();
			}
		}	     
	}

	protected void ShowEnableLocationSettings() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled by tapping outside it, so the user must pick Enable or
		// Cancel.
		alertDialogBuilder.setMessage(AppStrings.Text_Enable_Tracking_Message).setCancelable(false).setPositiveButton(AppStrings.Text_Enable,
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(callGPSSettingIntent, LOCATION_SETTINGS_REQUEST);
			}
		});
		alertDialogBuilder.setNegativeButton(AppStrings.Text_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Unchecking here does not loop back into the click listener, so trackers are not
				// unregistered.
				dialog.cancel();

				toggleButtonEnableTracking.setChecked(false); 
			}
		});
		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	} 

	/**
	 * True only when both conditions hold. For example, tracking allowed but GPS and network
	 * providers both off gives false, and tracking not allowed gives false without querying
	 * LocationManager.
	 */
	protected boolean IsTrackingEnabled() {
		boolean result = false;

		boolean trackingAllowed = Preferences.getBoolean(Preference.TrackingAllowed);

		if (trackingAllowed == true) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			boolean gps_enabled = false;
			boolean network_enabled = false;
			// If no LocationManager is returned, both providers count as disabled.
			if (lm != null) {
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}

			if (network_enabled || gps_enabled) {
				result = true;
			}
		}

		return result; 

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Bind first so the service connection is requested before the views are filled; a repeat
		// call is a no-op through isBound.
		bindService();
		LoadSettings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Settings are saved before unbinding; the result of IsCallInProgress on the following
			// line is discarded.
			SaveSettings();
			unbindService();
			Session.IsCallInProgress();
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error Pausing Settings.", ex);
		}
	}

	public static void UpdateScreenFromThread() {

		// The Handler is built on the calling thread, so that thread needs a Looper. handleMessage
		// is invoked directly below, so the update runs synchronously on the caller's thread
		// rather than through a message queue.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message mesg) {
				// GPS views are refreshed only once ServerHub.userInfo has been set.
				if (ServerHub.userInfo != null) {
					UpdateGPSCoords();
				}
			}
		};
		handler.handleMessage(new Message());

	}

	public static void UpdateGPSCoords() {
		// Only latitude is null-checked; both views are assigned together in onCreate, so they are
		// set or unset together.
		if (textViewGPSLatitude != null) {
			textViewGPSLatitude.setText(Convert.SetFLoatPrecision(Preferences.getFloat(Preference.GPSLatitude) + "", 2));
			textViewGPSLongitude.setText(Convert.SetFLoatPrecision(Preferences.getFloat(Preference.GPSLongitude) + "", 2));
		}
	}

	public static void ShowMessageWithOk(String message) {
		// Requires onCreate to have run so that instance is not null.
		Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		try {
			// position indexes the spinner's list; an entry that is not a number is ignored and
			// UserCID keeps its old value.
			String callerIdString = (String) parentView.getItemAtPosition(position);
			Long callerId = Long.parseLong(callerIdString);
			Preferences.setLong(Preference.UserCID, callerId);
		} catch (NumberFormatException nfEx) {

		}
	}

	/**
	 * Either value left at 0 counts as missing. For example, extension 101 with PIN 0 returns
	 * true.
	 */
	public static boolean HasNoSettings() {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPin = Preferences.getLong(Preference.UserPIN);
		return userExt ==0 || userPin == 0 ;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
	}

	/**
	 * An inner class whose items are the shared callerIDList strings; an item's id is its
	 * position.
	 */
	public class CallerIDAdapter extends BaseAdapter implements SpinnerAdapter {
		/**
		 * Captured when the adapter is constructed, so it is the activity that was current at that
		 * moment.
		 */
		protected Activity activity = instance;

		public int getCount() {
			return callerIDList.size();
		}

		public Object getItem(int i) {
			return callerIDList.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View spinnerView = convertView;

			// A recycled row is reused, and a new one is inflated only when none is supplied.
			if (spinnerView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				spinnerView = inflater.inflate(R.layout.spinner_caller_ids, parent, false);
			}

			TextView textViewCallerID = (TextView) spinnerView.findViewById(R.id.textViewCallerId);
			// For example, the entry "4412" is shown as "+4412".
			String callerId = "+" + callerIDList.get(position);
			textViewCallerID.setText(callerId);

			return spinnerView;
		}
	}

	protected void LoadSettings() {
		try {
			// Only this preference is read into initialRegisterForVoicemailValue; nothing in this
			// method writes it back.
			initialRegisterForVoicemailValue = Preferences.getBoolean(Preference.RealTimeVoicemail);

			toggleButtonHideKeyboardOnSendMessage.setChecked(Preferences.getBoolean(Preference.HideKeyboardOnSendMessage));

			// setChecked does not fire the click listener, so loading this value neither registers
			// nor unregisters trackers.
			toggleButtonEnableTracking.setChecked(Preferences.getBoolean(Preference.EnableTracking));
			 UpdateGPSCoords();

			editTextEchoTailLength.setText(Preferences.getInt(Preference.EchoTailLength) + "");

			editTextEchoDelayBufferSize.setText(Preferences.getInt(Preference.EchoDelayBufferSize) + "");

			int countryCode = Preferences.getInt(Preference.CountryCode);

			// A stored 0 means no country code, which is shown as an empty label.
			if (countryCode != 0) {
				textViewCountryCodeValue.setText(countryCode + "");
			} else {
				textViewCountryCodeValue.setText("");
			}

			int areaCode = Preferences.getInt(Preference.AreaCode);

			// The area code label is hidden and cleared when the stored value is 0.
			if (areaCode != 0) {
				textViewAreaCode.setVisibility(View.VISIBLE);
				textViewAreaCode.setText(areaCode + "");
			} else {
				textViewAreaCode.setVisibility(View.GONE);
				textViewAreaCode.setText("");
			}

			boolean trackingAllowed = Preferences.getBoolean(Preference.TrackingAllowed);

			// The whole tracking row is hidden unless tracking is allowed, so the user cannot
			// reach the toggle.
			if (trackingAllowed==true) {
				tableRowEnableTracking.setVisibility(View.VISIBLE);
			} else {
				tableRowEnableTracking.setVisibility(View.GONE);
			}

			toggleButtonEchoCancel.setChecked(Preferences.getBoolean(Preference.EchoCancel));
	
			toggleButtonForceUnmuteMic.setChecked(Preferences.getBoolean(Preference.ForceUnmutedMic));

		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception loading advanced settings", ex);
		}
	}

	public void CreditTopUp(View view) {
		// Starts whatever intent MainActivity.TopUpIntent builds from the view's context.
		Intent topupIntent = MainActivity.TopUpIntent(view.getContext());
		startActivity(topupIntent);
	}

	public void ShowMore(View view) {
		// Starts a new MoreActivity on top of the current one.
		Intent moreIntent = new Intent(view.getContext(), MoreActivity.class);
		startActivity(moreIntent);
	}

	protected boolean IsNullOrEmpty(String string) {
		// Only null or the empty string count as empty; a string of spaces does not.
		return string == null || string.equalsIgnoreCase("");
	}

	public void SetCountryCode(View view) {
		// The same Text_Country_Code string is passed as both the title and the message.
		SettingsAlertDialogEntrySetCountryCode alertDialogEntry = new SettingsAlertDialogEntrySetCountryCode(this, Text_Country_Code, Text_Country_Code);

		alertDialogEntry.Show();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the hidden dummy EditText's window token to force the soft keyboard open for the
		// dialog's entry.
		imm.toggleSoftInputFromWindow(editTextDummy.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	public void GetGPS(View view) {
		GetGPS();
	}

	private void GetGPS() {
		// The coordinates this task fetches are written to the views in
		// SettingsFetchCoordinatesTask.onPostExecute and are saved later by SaveSettings.
		SettingsFetchCoordinatesTask fetchCoordinates = new SettingsFetchCoordinatesTask(this);
		fetchCoordinates.Execute();
	}

	private void SaveSettings() {
		// Nothing is stored while a call is in progress, including the tracking flag.
		if (!Session.IsCallInProgress()) {
			float floatValue;

			try {
				// The label text goes through SetFLoatPrecision with 2 before parsing; text that
				// does not parse stores 0 instead of keeping the old value.
				String floatString = Convert.SetFLoatPrecision(textViewGPSLatitude.getText().toString(), 2);
				floatValue = Float.parseFloat(floatString);
				Preferences.setFloat(Preference.GPSLatitude, floatValue);
			} catch (NumberFormatException nEx) {
				Preferences.setFloat(Preference.GPSLatitude, 0f);
			}

			try {
				String floatString = Convert.SetFLoatPrecision(textViewGPSLongitude.getText().toString(), 2);
				floatValue = Float.parseFloat(floatString);
				Preferences.setFloat(Preference.GPSLongitude, floatValue);
			} catch (NumberFormatException nEx) {
				Preferences.setFloat(Preference.GPSLongitude, 0f);
			}

			try {
				String echoTailLengthString = editTextEchoTailLength.getText().toString();
				int echoTailLength = Integer.parseInt(echoTailLengthString);

				// A parsed value of 0 or less keeps the stored value, while text that is not a
				// number resets it. For example, "1200" stores 1200, "0" stores nothing, and "abc"
				// stores 800.
				if (echoTailLength > 0) {
					Preferences.setInt(Preference.EchoTailLength, echoTailLength);
				}
			} catch (NumberFormatException nEx) {
				Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
			}

			try {
				int echoDelayBufferSize = Integer.parseInt(editTextEchoDelayBufferSize.getText().toString());
				// Same rule as the tail length: for example, "-5" stores nothing and an empty
				// field stores 24.
				if (echoDelayBufferSize > 0) {
					Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
				}
			} catch (NumberFormatException nEx) {
				Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
			}

			boolean enableTracking = toggleButtonEnableTracking.isChecked();
			Preferences.setBoolean(Preference.EnableTracking, enableTracking);
		}
	}

	public void SaveSettingsButtonClick(View view) {
		// Saves and returns RESULT_OK with an empty intent; finishing then triggers onPause, which
		// runs SaveSettings a second time.
		SaveSettings();

		Intent intent = new Intent();

		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	public void ShowToast(final String message) {
		// Posting through the handler lets callers on any thread show a toast; showMessageDuration
		// is passed as the Toast duration.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Context context = getApplicationContext();
				CharSequence text = message;
				int duration = showMessageDuration;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		});
	}
	/**
	 * Reuses FetchCoordinatesTask and adds only the step that copies a successful fix into the two
	 * GPS labels.
	 */
	protected class SettingsFetchCoordinatesTask extends FetchCoordinatesTask {
		public SettingsFetchCoordinatesTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only a result of 1 updates the labels; any other result leaves them as they were.
			if (result == 1) {
				double latitude = this.latitude;
				double longitude = this.longitude;
				// Uses US symbols so the decimal separator is always a dot, which Float.parseFloat
				// in SaveSettings accepts. For example, 51.50735 formats as "51.51" and 2.0 as
				// "2".
				DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
				textViewGPSLatitude.setText(df.format(latitude));
				textViewGPSLongitude.setText(df.format(longitude));
			}
		}
	}
	void bindService() {
		if (isBound) return;
		// BIND_AUTO_CREATE starts the service if it is not running; isBound is set right away,
		// before onServiceConnected arrives.
		bindService(new Intent(this, CallManager.class), connection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	void unbindService() {
		if (!isBound) return;
		// Passes the same connection object used for binding.
		unbindService(connection);
		isBound = false;
	}

	/**
	 * Extends the shared country code dialog so that a confirmed entry is reflected at once in
	 * this screen's labels.
	 */
	protected class SettingsAlertDialogEntrySetCountryCode extends AlertDialogEntrySetCountryCode {
		public SettingsAlertDialogEntrySetCountryCode(Activity activity, String title, String message) {
			super(activity, title, message);
		}

		public void Confirm() {
			super.Confirm();

			// A country code of 0 leaves the label unchanged. An area code of 0 hides the label
			// but, unlike LoadSettings, keeps its old text.
			if (countryCode != 0) {
				textViewCountryCodeValue.setText(countryCode + "");
			}

			if (areaCode != 0) {
				textViewAreaCode.setVisibility(View.VISIBLE);
				textViewAreaCode.setText(areaCode + "");
			} else {
				textViewAreaCode.setVisibility(View.GONE);
			}
		}
	}
}
