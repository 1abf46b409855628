/*
 * Runs the account and settings screen. onCreate inflates the settings layout, stores its views,
 * colours and strings in static fields, and wires listeners that open other pages, start a sync or
 * contact search, or switch the online state. Static methods such as TryLogin, UpdateStatus and
 * UpdateScreen reach those views through the static fields and post to static Handlers, so callers
 * on other threads can refresh the screen once onCreate has run. onResume binds the CallManager
 * service, redraws the status and reloads preferences; onPause writes the echo and sponsor values
 * back and then unbinds.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.peltadex.android.horizoncall.asynctask.BulkContactCheckerTask;
import com.peltadex.android.horizoncall.asynctask.SyncTask;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.UserInfoGeneric;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.support.EULA;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

	protected Button buttonBack;
	protected Button buttonReset;
	protected Button buttonFindUsers;
	protected Button buttonSync;
	/**
	 * Views are static so the static methods below can reach the views of the most recent
	 * instance; they stay null until onCreate has found them.
	 */
	protected static CheckBox checkBoxNotifyFriends;
	protected static EditText editTextDummy;
	protected static EditText editTextEchoTailLength;
	protected static EditText editTextEchoDelayBufferSize;
	protected TextView textViewAbout;
	protected Button buttonTopUp;

	protected Boolean initialRegisterForVoicemailValue;
	protected static Spinner spinnerCallerIDs;

	protected LinearLayout linearLayoutDummyFocus;
	protected LinearLayout linearLayoutCreditDisplay = null;
	protected LinearLayout linearLayoutBack;

	/**
	 * Set in onCreate. Static code uses it as the Context and as the outer object for
	 * CallerIDAdapter, so it refers to the latest created screen.
	 */
	protected static SettingsActivity instance;

	private static final String logTag = SettingsActivity.class.getName();
	/**
	 * Starts as a directly built CallManager. Once binding completes, onServiceConnected replaces
	 * it with the bound service, and it is null after a disconnect until the next connection.
	 */
	protected static CallManager callManagerService = new CallManager();
	/**
	 * Guards bindService and unbindService so that repeated onResume/onPause pairs bind and unbind
	 * at most once each.
	 */
	protected boolean isBound;

	protected static TextView textViewCountryCodeLabel;
	protected static TextView textViewUserExtension;
	protected static TextView textViewUserExtensionLabel;
	protected static TextView textViewUserStatus;
	protected static TextView textViewNewMessages;
	protected static TextView textViewVersion;
	protected static TextView textViewLink;
	protected static TextView textViewShare;
	protected static TextView textViewBalanceValue;
	protected static ToggleButton toggleButtonOnline;
	protected static ToggleButton toggleButtonShowSponsors;

	protected static RelativeLayout tableRowMe;
	protected static RelativeLayout tableRowTopUp;
	protected static RelativeLayout tableRowRentNumber;
	protected static RelativeLayout tableRowHistory;
	protected static RelativeLayout tableRowRates;
	protected static RelativeLayout tableRowSettings;
	protected static RelativeLayout tableRowShare;

	protected static TextView editTextServerIP;
	protected final Handler handler = new Handler();
	protected int showMessageDuration = 2000;

	protected static String version;
	protected static String LinkPageDisplay;
	protected static String LinkPageUrl;
	protected static String AccountPage;
	protected static String PurchaseDIDPage;
	protected static String HistoryPage;
	protected static String RatePage;
	protected static String SharePage;
	protected static String Text_App_Number;
	protected static String Text_Country_Code;
	protected static String Text_Country_Area_Code;
	protected static String Error_Login;

	protected static int colourRegisteredGreen;
	protected static int colourRegisteredRed;
	protected static int colourRegisteredOrange;

	protected static final int LOCATION_SETTINGS_REQUEST = 12301;

	/**
	 * Defaults used by the Reset button and by SaveSettings when a field cannot be parsed as an
	 * integer.
	 */
	public static final int DefaultEchoTailLength = 800;
	public static final int DefaultEchoDelayBufferSize = 24;

	/**
	 * Backing list for the caller ID spinner. LoadStatus rebuilds it, and CallerIDAdapter reads it
	 * live by position.
	 */
	protected static List<String> callerIDList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception stops the rest of setup and is only logged, so views assigned after the
		// failing step stay null; the null checks in UpdateStatus and UpdateScreen rely on this.
		try {
			super.onCreate(savedInstanceState);

			instance = this;
			
			setContentView(R.layout.settings);

			tableRowMe = (RelativeLayout) findViewById(R.id.tableRowMe);
			tableRowTopUp = (RelativeLayout) findViewById(R.id.tableRowTopUp);
			tableRowRentNumber = (RelativeLayout) findViewById(R.id.tableRowRentNumber);
			tableRowHistory = (RelativeLayout) findViewById(R.id.tableRowHistory);
			tableRowRates = (RelativeLayout) findViewById(R.id.tableRowRates);
			tableRowSettings = (RelativeLayout) findViewById(R.id.tableRowSettings);
			tableRowShare = (RelativeLayout) findViewById(R.id.tableRowShare);
			
			textViewShare = (TextView) findViewById(R.id.textViewShare);
			String shareString = textViewShare.getText().toString();
			// The share label in the layout gets the app name substituted before it is shown.
			shareString = Session.ReplaceAppName(shareString);
			textViewShare.setText(shareString);

			tableRowMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.ShowMyAccount(instance);
				}

			});
			tableRowTopUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CreditTopUp(v);
				}

			});
			tableRowRentNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.ShowRentNumberPage(instance);
				}

			});
			tableRowHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.ShowHistoryPage(instance);
				}

			});
			tableRowRates.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.ShowRatesPage(instance);
				}

			});
			tableRowSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowMore(v);
				}

			});
			tableRowShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.ShowSharePage(instance);
				}

			});

			buttonReset = (Button) findViewById(R.id.buttonReset);
			buttonReset.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only the two text fields are reset here; the values reach Preferences when
					// SaveSettings runs on pause.
					editTextEchoTailLength
							.setText(Integer
									.toString(DefaultEchoTailLength));
					editTextEchoDelayBufferSize
							.setText(Integer
									.toString(DefaultEchoDelayBufferSize));
				}
			});

			buttonSync = (Button) findViewById(R.id.buttonSync);
			buttonSync.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TrySync();
				}
			});

			buttonBack = (Button) findViewById(R.id.buttonBack);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			toggleButtonOnline = (ToggleButton) findViewById(R.id.toggleButtonOnline);
			toggleButtonShowSponsors = (ToggleButton) findViewById(R.id.toggleButtonShowSponsors);
			buttonFindUsers = (Button) findViewById(R.id.buttonFindUsers);
			textViewAbout = (TextView) findViewById(R.id.textViewAbout);
			checkBoxNotifyFriends = (CheckBox) findViewById(R.id.checkBoxNotifyFriends);
			textViewCountryCodeLabel = (TextView) findViewById(R.id.textViewCountryCodeLabel);
			editTextServerIP = (TextView) findViewById(R.id.editTextServerIp);
			editTextDummy = (EditText) findViewById(R.id.editTextDummy);
			editTextEchoTailLength = (EditText) findViewById(R.id.editTextEchoTailLength);
			editTextEchoDelayBufferSize = (EditText) findViewById(R.id.editTextEchoDelayBufferSize);
			textViewUserExtension = (TextView) findViewById(R.id.textViewUserExtension);
			textViewUserStatus = (TextView) findViewById(R.id.textViewUserStatus);
			spinnerCallerIDs = (Spinner) findViewById(R.id.spinnerCallerIDs);
			// MoreActivity stores the caller ID chosen (Preference.UserCID).
			spinnerCallerIDs.setOnItemSelectedListener(new MoreActivity());
			textViewNewMessages = (TextView) findViewById(R.id.textViewNewMessages);
			textViewBalanceValue = (TextView) findViewById(R.id.textViewBalanceValue);
			

			Resources res = getResources();
			colourRegisteredGreen = res.getColor(R.color.RegisteredGreen);
			colourRegisteredOrange = res.getColor(R.color.RegisteredOrange);
			colourRegisteredRed = res.getColor(R.color.RegisteredRed);
			LinkPageDisplay = res.getString(R.string.link_page_display);
			LinkPageUrl = res.getString(R.string.link_page_url);
			AccountPage = res.getString(R.string.account_page);
			PurchaseDIDPage = res.getString(R.string.purchase_did_page);
			HistoryPage = res.getString(R.string.history_page);
			RatePage = res.getString(R.string.rates_page);
			SharePage =  res.getString(R.string.share_page);
			Text_Country_Code = res.getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = res.getString(R.string.Text_Country_Area_Code);
			
			Error_Login = this.getString(R.string.Error_Login);
			// The shared layout's Login button calls LoginPress, which only this screen has.
			findViewById(R.id.buttonLogin).setVisibility(View.VISIBLE);
	
			toggleButtonOnline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TryToggleOnline();
				}
			});

			// Shared handler for several toggle ids; each id writes its own Preference. Changes
			// made while a call is in progress are ignored, so the stored value stays as it was.
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (!Session.IsCallInProgress()) {
						int viewId = buttonView.getId();
						if (viewId == R.id.toggleButtonRegistrationSound) {
							Preferences.setBoolean(
									Preference.RegistrationSound, isChecked);
						} else if (viewId == R.id.toggleButtonRegisterForVoicemail) {
							Preferences.setBoolean(
									Preference.RealTimeVoicemail, isChecked);
						} else if (viewId == R.id.toggleButtonAutoDownloadVoicemails) {
							Preferences.setBoolean(
									Preference.AutoDownloadVoicemails,
									isChecked);
						} else if (viewId == R.id.toggleButtonAutoUploadVoicemails) {
							Preferences.setBoolean(
									Preference.AutoUploadVoicemails,
									isChecked);
						} else if (viewId == R.id.toggleButtonAutoSync) {
							Preferences.setBoolean(Preference.AutoSync,
									isChecked);
						} else if (viewId == R.id.toggleButtonEchoCancel) {
							Preferences.setBoolean(Preference.EchoCancel,
									isChecked);
						} else if (viewId == R.id.toggleButtonForceUnmuteMic) {
							Preferences.setBoolean(
									Preference.ForceUnmutedMic, isChecked);
						} else if (viewId == R.id.toggleButtonHideKeyboardOnSendMessage) {
							Preferences.setBoolean(
									Preference.HideKeyboardOnSendMessage,
									isChecked);
						} else if (viewId == R.id.toggleButtonUseNewMessagingType) {
							Preferences.setBoolean(
									Preference.UseNewMessagingType, isChecked);
						} else if (viewId == R.id.toggleButtonShowSponsors) {
							Preferences.setBoolean(
									Preference.ShowSponsorOffers, isChecked);
						}
					}
				}
			};

			buttonFindUsers.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean notifyNewFriends = checkBoxNotifyFriends.isChecked();
					// Passes whether new friends should be notified, taken from the checkbox at
					// click time, and starts the task with an empty argument array.
					BulkContactCheckerTask task = new BulkContactCheckerTask(
							SettingsActivity.this, notifyNewFriends, true);
					task.Execute(new String[0]);
				}
			});

			textViewAbout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					(new EULA(SettingsActivity.this)).ShowWithoutAgreement();

				}
			});

			// The server address is shown read-only.
			editTextServerIP.setEnabled(false);
			
			toggleButtonShowSponsors.setOnCheckedChangeListener(listener);
			
			linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);

			linearLayoutBack = (LinearLayout) findViewById(R.id.linearLayoutBack);
			textViewVersion = (TextView) findViewById(R.id.textViewVersion);
			Text_App_Number = res.getString(R.string.Text_App_Number);
			Text_App_Number = Session.ReplaceAppName(Text_App_Number);
			textViewLink = (TextView) findViewById(R.id.textViewLink);
			textViewUserExtensionLabel = (TextView) findViewById(R.id.textViewUserExtensionLabel);
			
			textViewUserExtensionLabel.setText(Text_App_Number);
			
			linearLayoutBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			textViewLink.setText(LinkPageDisplay);
			textViewLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.OpenBrowser(instance, "", LinkPageUrl);
				}
			});

			linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);
			// Reads the installed version name for display in LoadStatus; a lookup failure lands
			// in the catch-all below.
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pinfo.versionName;

			// Last step, so every view is assigned before the first refresh is queued.
			LoadDetails();
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error creating SettingsActivity.", ex);
		}
	}

	public static Activity getInstance() {
		return instance;
	}

	/**
	 * Returns true only when the user has allowed tracking and either the network or the GPS
	 * location provider is enabled. A missing LocationManager gives false.
	 */
	protected boolean IsTrackingEnabled() {
		boolean gpsEnabled = false;

		// Only enable the option if user is allowing tracking
		if (Preferences.getBoolean(Preference.TrackingAllowed)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			boolean isGPSEnabled = false;
			boolean isNetworkEnabled = false;

			if (locationManager != null) {
				isNetworkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				gpsEnabled = isGPSEnabled || isNetworkEnabled;
			}
		}
		return gpsEnabled;
	}

	/**
	 * Binds first, then draws the status straight away on this thread, then copies preferences
	 * into the controls.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		bindService();
		LoadStatus();
		LoadSettings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Settings are saved before unbinding, and both steps share one try, so an exception
			// from SaveSettings also skips the unbind.
			SaveSettings();
			unbindService();
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error Pausing Settings.", ex);
		}
	}

	/**
	 * Clears the CallManager should-register flag before logging in; LoginAfterSessionExpired does
	 * the same.
	 */
	public static void LoginAndReregister() {
		CallManager.SetShouldRegister(false);
		Login();
	}

	public static void Login() {
		TryLogin();
	}

	/**
	 * Turns AutoRegister on before asking the service to register, so the online toggle shows
	 * checked on the next reload.
	 */
	protected void TryRegister(boolean registerForVoicemail) {
		try {
			Preferences.setBoolean(Preference.AutoRegister, true);

			callManagerService.Register();

		} catch (Exception ex) {
			Session.logMessage(logTag, "TryRegister", ex);
		}
	}


	/**
	 * Does nothing during a call. If the user is not logged in, it shows the login error;
	 * otherwise it runs a SettingsSyncTask that spins the sync button while it works.
	 */
	public void TrySync() {
		if (!Session.IsCallInProgress()) {
			if (!Session.IsLoggedIn()) {
				MainActivity.ShowMessageWithOk(Error_Login);
			} else {
				try {
					SettingsSyncTask task = new SettingsSyncTask(this, buttonSync);
					task.Execute(new Integer[] { 2 });
				} catch (Exception ex) {
					Session.logMessage(logTag, "TrySync", ex);
				}
			}
		}
	}



	/**
	 * The message is sent to statusHandler, so the text is set on the handler's thread.
	 * Nothing happens until onCreate has found the status view.
	 */
	public static void UpdateStatus(String status) {
		try {
			Message msg = new Message();
			msg.obj = status;
			if(textViewUserStatus != null)
				statusHandler.sendMessage(msg);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
		}
	}

	/**
	 * Posts an empty message to updateHandler, which runs LoadStatus on that handler's thread. It
	 * is skipped until onCreate has found the version view, which it assigns near its end.
	 */
	public static void UpdateScreen() {
		if(textViewVersion != null){
	    	try {
				Message msg = new Message();
				SettingsActivity.updateHandler.sendMessage(msg);
			} catch (Exception ex) {
				Session.logMessage(logTag, "Exception updating screen.", ex);
			}
		}
			
	}

	
	/**
	 * Shows a long toast using the latest instance as the Context.
	 */
	public static void ShowMessageWithOk(String message){
		Context context = instance;
		CharSequence text = message;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Created once with the looper of the thread that first loads this class; it sets the status
	 * text from the String in msg.obj.
	 */
	protected static final Handler statusHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String obj = (String) msg.obj;
				textViewUserStatus.setText(obj);
			} catch (Exception ex) {
				Session.logMessage(logTag,
						"UpdateScreen from handler failed.", ex);
			}

		}
	};

	static final Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			LoadStatus();
		}
	};

	

	/**
	 * Returns early if ServerHub.userInfo reports NotConnected: it only turns the status red.
	 * Otherwise it fills the extension, caller ID spinner, message count, balance and version. In
	 * both cases the status text and colour are then set by SetHumanReadableStatus.
	 */
	private static void LoadStatus() {
		try {

			if (ServerHub.userInfo.GetUserStatus() != UserStatus.NotConnected) {
				if (ServerHub.userInfo.GetUserStatus() == UserStatus.Registered
						|| ServerHub.userInfo.GetUserStatus() == UserStatus.Active) {
					boolean isPrepaid = ServerHub.userInfo.isPrepaid;
				}

				textViewUserExtension.setText("+" + ServerHub.userInfo.GetUserExt());
				// The list is rebuilt from scratch on every refresh, so entries never pile up
				// across calls.
				callerIDList.clear();
				
				long currentCID = Preferences
						.getLong(Preference.UserCID);
				String currentCIDStr = String.valueOf(currentCID);
				// Index of the stored caller ID in the list. For example, with ids ["100","200"]
				// and a stored UserCID of 200, selection becomes 1; with no match it stays 0.
				int selection = 0;

				ArrayList<String> ids = UserInfoGeneric.GetUserDIDList();

				if (ids.size() > 0) {
					for (int i = 0; i < ids.size(); i++) {
						String id = ids.get(i);
						callerIDList.add(id);
						if (id.equals(currentCIDStr))
							selection = i;
					}
				} else {
					long myExt = Preferences.getLong(Preference.UserExt);
					callerIDList.add(String.valueOf(myExt));
				}

				// An inner-class adapter needs an outer object; this static method supplies
				// instance.
				CallerIDAdapter adapter = instance.new CallerIDAdapter();
				spinnerCallerIDs.setAdapter(adapter);
				spinnerCallerIDs.setSelection(selection);
				textViewNewMessages.setText(String.valueOf(ServerHub.userInfo.GetMessageCount()));
				String creditDisplay = ServerHub.userInfo.GetCreditDisplay();
				textViewBalanceValue.setText(creditDisplay);
				textViewVersion.setText(version);
			} else {

				textViewUserStatus.setTextColor(colourRegisteredRed);
			}
			textViewUserStatus.setText(SetHumanReadableStatus());
		} catch (Exception ex) {
			Session.logMessage(logTag, "Unable to update screen.", ex);
		}
	}

	/**
	 * Skipped during a call. When offline it only shows the not-connected text. When online it
	 * shows the registering text, posts to DisableNotDistrubHandler so the online toggle matches
	 * AutoRegister, and then calls the service's Login.
	 */
	public static void TryLogin() {
		try {
			if (!Session.IsCallInProgress()) {
				if (!Session.IsOnline()) {
					UpdateStatus(AppStrings.Text_Not_Connected);
				} else {
					String text = AppStrings.Text_Registering;
					UpdateStatus(text);
					Message message = new Message();
					DisableNotDistrubHandler.sendMessage(message);

					callManagerService.Login(instance);
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Login thread exception", ex);
		}
	}

	/**
	 * Offline, the toggle is forced to checked and a not-connected status is posted. Online, the
	 * toggle's current state is acted on in a new thread.
	 */
	public void TryToggleDoNotDisturb() {
		if (!Session.IsCallInProgress()) {
			if (!Session.IsOnline()) {

				if (toggleButtonOnline != null) {
					toggleButtonOnline.setChecked(true);
				}

				UpdateStatus(AppStrings.Text_Not_Connected);

			} else {
				try {
					Thread tryToggleThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								ToggleDoNotDisturb();
							} catch (Exception ex) {
								Session.logMessage(logTag, "TryRegister", ex);
							}

						}
					});
					tryToggleThread.start();
				} catch (Exception ex) {
					Session.logMessage(logTag, "TryRegister", ex);
				}
			}
		}
	}

	/**
	 * Sets the online toggle to match the stored AutoRegister flag. It can run as a posted message
	 * or be called directly, as TryToggleOnline does when offline.
	 */
	protected static final Handler DisableNotDistrubHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (toggleButtonOnline != null) {
					boolean enableRegister = Preferences
							.getBoolean(Preference.AutoRegister);
					if (enableRegister) {
						toggleButtonOnline.setChecked(true);
					} else {
						toggleButtonOnline.setChecked(false);
					}
				}
			} catch (Exception ex) {
				Session.logMessage(logTag,
						"Exception changing Do Not Disturb", ex);

			}
		}
	};

	/**
	 * The reverse mapping of ToggleOnline: a checked toggle here turns AutoRegister off and
	 * unregisters. LoadDetails then queues a screen refresh through updateHandler.
	 */
	public void ToggleDoNotDisturb() {
		try {
			if (toggleButtonOnline.isChecked()) {

				Preferences.setBoolean(Preference.AutoRegister, false);
				callManagerService.Unregister();
			} else {

				Preferences.setBoolean(Preference.AutoRegister, true);
				TryRegister(true);
			}
			LoadDetails();
		} catch (Exception ex) {
			Session.logMessage(logTag, "ToggleDoNotDisturb", ex);
		}
	}

	/**
	 * Offline, the toggle is snapped back straight away to the stored AutoRegister value, which
	 * undoes the user's tap. Online, ToggleOnline runs on a new thread.
	 */
	public void TryToggleOnline() {
		if (!Session.IsCallInProgress()) {
			if (!Session.IsOnline()) {

				DisableNotDistrubHandler.handleMessage(new Message());

			} else {
				try {
					Thread tryToggleThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								ToggleOnline();
							} catch (Exception ex) {
								Session.logMessage(logTag, "TryRegister", ex);
							}

						}
					});
					tryToggleThread.start();
				} catch (Exception ex) {
					Session.logMessage(logTag, "TryRegister", ex);
				}
			}
		}
	}

	/**
	 * Reads the toggle after the tap has already flipped it. Checked means go online: AutoRegister
	 * is set to true before LoginAndReregister, so the handler that TryLogin posts keeps the
	 * toggle checked.
	 */
	public void ToggleOnline() {
		try {
			if (toggleButtonOnline.isChecked()) {

				Preferences.setBoolean(Preference.AutoRegister, true);
				LoginAndReregister();
			} else {

				Preferences.setBoolean(Preference.AutoRegister, false);
				callManagerService.Unregister();
			}
			LoadDetails();
		} catch (Exception ex) {
			Session.logMessage(logTag, "ToggleDoNotDisturb", ex);
		}
	}

	/**
	 * Sets AutoRegister before TryLogin for the same reason: the posted handler then leaves the
	 * online toggle checked.
	 */
	public void LoginPress(View v) {
		Preferences.setBoolean(Preference.AutoRegister, true);
		TryLogin();
	}

	/**
	 * Returns true when either the stored extension or the stored PIN is 0. For example, UserExt 5
	 * with UserPIN 0 gives true.
	 */
	public static boolean HasNoSettings() {
		long UserExt = Preferences.getLong(Preference.UserExt);
		long UserPin = Preferences.getLong(Preference.UserPIN);
		if (UserExt == 0 || UserPin == 0) {
			return true;
		} else
			return false;
	}

	public void EnterToken(View v) {

	}

	public static void LoginAfterSessionExpired() {
		CallManager.SetShouldRegister(false);
		TryLogin();
	}

	/**
	 * Copies stored values into the controls. It also records the voicemail preference as it stood
	 * when the screen resumed, in initialRegisterForVoicemailValue.
	 */
	protected void LoadSettings() {
		try {
			if (toggleButtonOnline != null) {
				boolean enableRegister = Preferences
						.getBoolean(Preference.AutoRegister);
				toggleButtonOnline.setChecked(enableRegister);
			}
			initialRegisterForVoicemailValue = Preferences
					.getBoolean(Preference.RealTimeVoicemail);

			toggleButtonOnline.setChecked(Preferences
					.getBoolean(Preference.AutoRegister));
			toggleButtonShowSponsors.setChecked(Preferences
					.getBoolean(Preference.ShowSponsorOffers));

			editTextEchoTailLength.setText(Integer.toString(Preferences
					.getInt(Preference.EchoTailLength)));
			editTextEchoDelayBufferSize.setText(Integer.toString(Preferences
					.getInt(Preference.EchoDelayBufferSize)));

			
		} catch (Exception ex) {
			Session.logMessage(logTag,
					"Exception loading advanced settings", ex);
		}
	}

	/**
	 * UpdateScreen already catches its own exceptions, so this is a plain call that only queues a
	 * refresh.
	 */
	public static void LoadDetails() {
		try {
			UpdateScreen();
		} catch (Exception ex) {
			Session.logMessage(logTag, "LoadDetails", ex);
		}

	}

	public void CreditTopUp(View view) {
		Intent topUpIntent = MainActivity.TopUpIntent(view.getContext());
		startActivity(topUpIntent);

	}
	public void ShowMore(View view) {
		Intent moreIntent = new Intent(view.getContext(),MoreActivity.class);
		startActivity(moreIntent);

	}

	/**
	 * Returns true for null or a zero-length string.
	 */
	protected boolean IsNullOrEmpty(String s) {
		if (s == null || s.equalsIgnoreCase("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Spinner adapter over the shared callerIDList. Its item id is simply the position.
	 */
	public class CallerIDAdapter extends BaseAdapter implements SpinnerAdapter {
		/**
		 * Captures instance when the adapter is built; LoadStatus builds a new adapter on each
		 * refresh, so this tracks the current screen.
		 */
		protected Activity activity = instance;

		@Override
		public int getCount() {
			return callerIDList.size();
		}

		@Override
		public Object getItem(int position) {
			return callerIDList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Inflates a row only when there is no recycled view to reuse; the text is set either
			// way.
			if (v == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				v = inflater.inflate(R.layout.spinner_caller_ids, parent, false);
			}
			TextView textViewCallerID = (TextView) v
					.findViewById(R.id.textViewCallerId);
			// Stored IDs hold digits only; the plus sign is added for display, as in LoadStatus
			// for the extension.
			String displayString = "+" + callerIDList.get(position);
			textViewCallerID.setText(displayString);

			return v;
		}
	}

	/**
	 * Maps the user status code to an AppStrings text and sets the status view's colour as a side
	 * effect, so it requires textViewUserStatus to be set. An unlisted code keeps the current
	 * colour and shows the number itself; for example, 42 returns "42".
	 */
	protected static String SetHumanReadableStatus() {
		String returnString;
		int userStatus = ServerHub.userInfo.GetUserStatus();
		switch (userStatus) {
			case 3:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_Wrong_PIN;
				break;
			case 255:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_Not_Registered;
				break;
			case -1:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_No_Connection;
				break;
			case -2:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_Not_Connected;
				break;
			case -3:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_Invalid_Session;
				break;
			case 0:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_PreActivation;
				break;
			case 200:
				textViewUserStatus.setTextColor(colourRegisteredGreen);
				returnString = AppStrings.Text_Registered;
				break;
			case 1:
				textViewUserStatus.setTextColor(colourRegisteredOrange);
				returnString = AppStrings.Text_Active;
				break;
			case 2:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_Expired;
				break;
			case 203:
				textViewUserStatus.setTextColor(colourRegisteredRed);
				returnString = AppStrings.Text_Wrong_Version;
				break;
			default:
				returnString = userStatus + "";
				break;
		}
		return returnString;
	}

	/**
	 * Does nothing during a call. A positive integer is stored as is. "0" or a negative value
	 * leaves the stored preference unchanged. Text that fails to parse, such as "abc" or an empty
	 * field, stores the default (800 or 24).
	 */
	protected void SaveSettings() {
		if (!Session.IsCallInProgress()) {
			try {
				String value =	editTextEchoTailLength.getText().toString();
								
				int fieldValue = Integer.parseInt(value);
				if(fieldValue > 0){
					Preferences.setInt(Preference.EchoTailLength, fieldValue);
				}
			} catch (NumberFormatException ex) {
				Preferences.setInt(Preference.EchoTailLength,
						DefaultEchoTailLength);
			}

			try {
				int fieldValue = Integer.parseInt(editTextEchoDelayBufferSize
						.getText().toString());
				if (fieldValue > 0) {
					Preferences.setInt(Preference.EchoDelayBufferSize,
							fieldValue);
				}
			} catch (NumberFormatException ex) {
				Preferences.setInt(Preference.EchoDelayBufferSize,
						DefaultEchoDelayBufferSize);
			}

			
		
			// The sponsor toggle is written here as well as in its change listener, so the value
			// shown on pause is the one stored.
			boolean sponsors = toggleButtonShowSponsors.isChecked();
			Preferences.setBoolean(
					Preference.ShowSponsorOffers, sponsors);
			
			
			
		}
	}

	/**
	 * Saves, then reports RESULT_OK with an empty Intent to whichever activity started this screen
	 * for a result.
	 */
	public void SaveSettingsButtonClick(View v) {
		SaveSettings();
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Posts to the instance Handler, which belongs to the thread that built the activity, so the
	 * toast is made on that thread even when called from a worker.
	 */
	public void ShowToast(String text) {
		final String toastText = text;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toastText,
						showMessageDuration).show();
			}
		});
	}

	/**
	 * Replaces the shared static service reference on connect and clears it to null on disconnect.
	 */
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			callManagerService = ((CallManager.LocalBinder) service).getService();
			Session.logMessage(logTag, "Call Service Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			callManagerService = null;
			Session.logMessage(logTag, "Call Service has Crashed.");
		}

	};

	void bindService() {
		if (!isBound) {
			bindService(new Intent(this, CallManager.class),
					connection, Context.BIND_AUTO_CREATE);
			isBound = true;
		}
	}

	void unbindService() {
		if (isBound) {
			unbindService(connection);
			isBound = false;
		}
	}
	
	
	/**
	 * Sync task that spins the sync button while the inherited SyncTask work runs.
	 */
	public class SettingsSyncTask extends SyncTask{

		protected float ROTATE_FROM = 0.0f;
		/**
		 * 1800 degrees is five full turns every 3000 ms, pivoting on the button's centre and
		 * repeating until cleared.
		 */
		protected float ROTATE_TO = 10.0f * 180.0f;
		protected long ANIMATION_DURATION = 3000L;
		
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f); 
		
		public SettingsSyncTask(Activity activity, View view) {
			super(activity);
			
			
			rotateAnimation.setDuration(ANIMATION_DURATION);
			rotateAnimation.setRepeatCount(Animation.INFINITE);   
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spin starts before the background work begins and is cleared in onPostExecute
			// once the result arrives.
			buttonSync.startAnimation(rotateAnimation);
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			buttonSync.clearAnimation();
		}

	}

}
