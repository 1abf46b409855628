/*
 * Builds a settings and utilities screen that reads stored preferences from Settings2 into toggles
 * and text fields, and writes them back as the user changes them. It also offers contact
 * synchronization, GPS lookup, location-tracking control and playback of recorded calls. onCreate
 * finds every view and wires the listeners. onResume binds the CallManager service, restarts the
 * sync spinner if a synchronize is still running and reloads settings; onPause saves the GPS
 * fields and tracking state and then unbinds. Many views sit in static fields so that static
 * helpers and the background tasks can reach them, and the spinning of the sync buttons is stopped
 * by posting to two static handlers.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.tasks.RebuildContactsTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MoreActivity extends StatisticsActivity implements OnItemSelectedListener
{
	/**
	 * Rebuilds contacts in the background and keeps the sync-contacts button spinning while it
	 * runs: onPreExecute starts the rotation and finishRebuild stops it before the base class
	 * finishes.
	 */
	protected class SyncContactsTask extends RebuildContactsTask
	{
		public SyncContactsTask()
		{
			super(true, true);
		}

		@Override
		protected void finishRebuild(Boolean result)
		{
			// The static button is only assigned in onCreate, so this check guards against it
			// never having been set.
			if (syncContactsButton != null)
			{
				// The clearing goes through syncContactsHandler rather than touching the view
				// directly, so the stop is queued on that handler's thread.
				clearSyncContactsAnimation();
			}
			super.finishRebuild(result);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Routes the background result into finishRebuild; the cast assumes the rebuild
			// produced a Boolean.
			finishRebuild((Boolean) result);
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (syncContactsButton != null)
			{
				syncContactsButton.startAnimation(rotateAnimation);
			}
		}

	}

	/**
	 * Uploads contacts in the background and publishes its progress through Session's
	 * synchronizing flag, which both sync buttons and onResume check before acting.
	 */
	protected static class SynchronizeTask extends BulkContactCheckerTask
	{
		public SynchronizeTask(Activity activity)
		{
			super(activity, false, false, null);
		}

		@Override
		protected Integer uploadContacts(String... params)
		{
			return super.uploadContacts(params);
		}

		@Override
		protected void stopRefreshAnimation()
		{
			// Clearing the flag lets the synchronize button accept a new press. The spinner is
			// stopped through the static helper because this static class holds no button of its
			// own.
			Session.setSynchronizing(false);
			MoreActivity.clearSynchronizeAnimation();
			super.stopRefreshAnimation();
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Reinterprets the task parameters as strings and hands them to uploadContacts.
			return uploadContacts((String[])params);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Setting the flag after the base setup lets onResume of a reopened screen restart the
			// spinner while this task is still running.
			Session.setSynchronizing(true);
		}
	}

	{
		// Instance initializer that runs before each constructor body, so the inherited
		// activityType is set before onCreate.
		activityType = "C";
	}

	/**
	 * Row and text views are static so that updateGpsDisplay and the static handlers can reach
	 * them; each onCreate replaces them with the newest activity's views.
	 */
	protected static RelativeLayout shareOnlineStatusRow;

	protected static RelativeLayout hideKeyboardRow;

	protected static RelativeLayout countryCodeRow;

	protected static RelativeLayout gpsRow;

	protected static EditText dummyEditText;

	protected static EditText echoTailLengthEdit;

	protected static EditText echoDelayBufferEdit;

	protected static TextView latitudeText;

	protected static TextView longitudeText;

	protected static TextView recordingsText;

	protected static TextView countryCodeText;

	protected static TextView areaCodeText;

	/**
	 * The label and message strings are loaded from resources in onCreate and kept for the life of
	 * the process.
	 */
	protected static String countryCodeLabel;

	protected static String areaCodeLabel;

	protected static String loginErrorMessage;

	protected static String appNumber;

	protected static String purchaseDidPage;

	protected static String versionName;

	/**
	 * One rotation animation, loaded in onCreate and shared by both sync buttons and by onResume.
	 */
	protected static Animation rotateAnimation;

	/**
	 * The most recently created activity, set at the start of onCreate and passed to AppContext
	 * when the history, feedback and about screens are opened.
	 */
	protected static MoreActivity instance;

	protected static Button synchronizeButton;

	protected static Button syncContactsButton;

	protected static RelativeLayout historyRow;

	protected static RelativeLayout feedbackRow;

	protected static RelativeLayout aboutRow;

    protected LinearLayout dummyFocusLayout;

    protected LinearLayout backLayout;

	protected static RelativeLayout synchronizeRow;

	protected static RelativeLayout syncContactsRow;

	protected static RelativeLayout captureSmsRow;

	protected static RelativeLayout showMessagePreviewRow;

	protected static RelativeLayout sendTypingStatusRow;

	private static final String TAG = MoreActivity.class.getName();

	/**
	 * Starts as a directly constructed CallManager, and serviceConnection replaces it with the
	 * bound service; onServiceDisconnected sets it to null, so readers must allow for null.
	 */
	protected static CallManager callManager = new CallManager();

	/**
	 * User ids indexed by list position; onItemSelected parses the selected entry into the stored
	 * user CID.
	 */
	protected static List<String> userIds = new ArrayList<String>();

	protected RelativeLayout trackingRow;

	protected RelativeLayout recordingsRow;

	/**
	 * Entries of the recordings directory in listFiles order; the popup's item positions index
	 * directly into this array.
	 */
	protected File[] recordingFiles;

	public ListPopupWindow recordingsPopup;

	/**
	 * True between bindService and unbindService, so repeated onResume or onPause calls bind and
	 * unbind at most once each.
	 */
	protected boolean bound;

	protected Boolean realTimeVoicemail;

	protected Button backButton;

	protected TextView aboutText;

	protected ToggleButton autoSyncToggle;

	protected ToggleButton echoCancelToggle;

	protected ToggleButton forceUnmuteToggle;

	protected ToggleButton hideKeyboardToggle;

	protected ToggleButton captureSmsToggle;

	protected ToggleButton showMessagePreviewToggle;

	protected ToggleButton sendTypingToggle;

	protected ToggleButton shareOnlineToggle;

	protected ToggleButton trackingToggle;

	protected ToggleButton showTutorialToggle;

	protected ToggleButton autoQualityToggle;

	protected final Handler handler = new Handler();

	protected int delayMillis = 2000;

	/**
	 * Stops the sync-contacts spin whenever any message arrives. It is created without a Looper
	 * argument, so it handles messages on the thread that initialized the class.
	 */
	static final Handler syncContactsHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (syncContactsButton != null)
			{
				syncContactsButton.clearAnimation();
			}
		}
	};

	/**
	 * Same as syncContactsHandler, but for the synchronize button; clearSynchronizeAnimation posts
	 * to it.
	 */
	static final Handler synchronizeHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (synchronizeButton != null)
			{
				synchronizeButton.clearAnimation();
			}
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	ServiceConnection serviceConnection = new ServiceConnection()
	{

		// CallManager's local binder exposes the service object itself, which replaces the static
		// callManager.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to CallManager, cast the IBinder and get CallManager instance
			CallManager.LocalBinder binder = (CallManager.LocalBinder) service;
			callManager = binder.getService();
			Session.logDebug(TAG, "Call Service Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only an unexpected loss of the service reaches this callback, because unbindService
			// does not call it; after a normal unbind, callManager keeps its last value.
			callManager = null;
			Session.logDebug(TAG, "Call Service has Crashed.");
		}
	};


	/**
	 * Starts an asynchronous location lookup. GpsLookupTask writes the coordinates into the text
	 * fields, and they are stored only when saveGpsSettings runs later.
	 */
	private void GetGPS()
	{
		new GpsLookupTask(this).Execute();
	}

	public static void clearSyncContactsAnimation()
	{
		// Posts an empty message so the handler clears the animation; the tasks' completion hooks
		// can call it without touching the view themselves.
		syncContactsHandler.sendMessage(new Message());
	}

	public static void clearSynchronizeAnimation()
	{
		synchronizeHandler.sendMessage(new Message());
	}

	/**
	 * Refreshes the coordinate fields from stored settings. Only latitudeText is checked for null
	 * because onCreate assigns both fields together.
	 */
	public static void updateGpsDisplay()
	{
		if (latitudeText != null)
		{
			latitudeText.setText(DateFormatter.formatDecimals("" + Settings2.getFloat(SettingKey.GPSLatitude), 2));
			longitudeText.setText(DateFormatter.formatDecimals("" + Settings2.getFloat(SettingKey.GPSLongitude), 2));
		}
	}

	private void saveGpsSettings()
	{
		// While settings are locked nothing is written, including the tracking state.
		if (!Session.isSettingsLocked())
		{
			try
			{
				// Commas become dots before parsing because GpsLookupTask formats with the default
				// locale, which may use a decimal comma; for example, "51,48" becomes "51.48" and
				// is stored as 51.48f.
				float latitude = Float.parseFloat(DateFormatter.formatDecimals(latitudeText.getText().toString().replace(',', '.'), 2));
				Settings2.setFloat(SettingKey.GPSLatitude, latitude);
			}
			catch (NumberFormatException e)
			{
				// Text that fails to parse stores 0 rather than keeping the previous value.
				Settings2.setFloat(SettingKey.GPSLatitude, 0f);
			}
			try
			{
				float longitude = Float.parseFloat(DateFormatter.formatDecimals(longitudeText.getText().toString().replace(',', '.'), 2));
				Settings2.setFloat(SettingKey.GPSLongitude, longitude);
			}
			catch (NumberFormatException e)
			{
				Settings2.setFloat(SettingKey.GPSLongitude, 0f);
			}
			// The tracking state is persisted here rather than in the toggle's click listener, so
			// it is saved on pause or on the save button.
			boolean trackingEnabled = trackingToggle.isChecked();
			Settings2.setBoolean(SettingKey.EnableTracking, trackingEnabled);
		}
	}

	/**
	 * Opens the voucher top-up screen, using the clicked view's context for the intent.
	 */
	public void CreditTopUp(View view)
	{
		Intent intent = new Intent(view.getContext(), VoucherTopUpActivity.class);
		startActivity(intent);
	}

	public void GetGPS(View view)
	{
		GetGPS();
	}

	/**
	 * Persists GPS and tracking, reports RESULT_OK with an empty intent to the caller, then closes
	 * the screen.
	 */
	public void SaveSettingsButtonClick(View view)
	{
		saveGpsSettings();
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * Starts another instance of this same screen on top of the current one.
	 */
	public void ShowMore(View view)
	{
		Intent intent = new Intent(view.getContext(), MoreActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows a dialog that cannot be dismissed with back. The positive button opens the system
	 * location settings under LOCATION_SETTINGS_REQUEST, which onActivityResult uses to re-check
	 * the providers.
	 */
	protected void showLocationSettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Strings.locationServicesPrompt)
        .setCancelable(false)
        .setPositiveButton(Strings.locationServicesSettings, new DialogInterface.OnClickListener()
        {
        	@Override
        	public void onClick(final DialogInterface dialog, final int id)
        	{
        		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        		startActivityForResult(intent, SettingsActivity.LOCATION_SETTINGS_REQUEST);
        	}
        });
        builder.setNegativeButton(Strings.locationServicesCancel, new DialogInterface.OnClickListener()
        {
        	@Override
        	public void onClick(DialogInterface dialog, int id)
        	{
        		dialog.cancel();
        		// setChecked does not fire trackingToggle's click listener, so location updates
        		// are not stopped here, and EnableTracking becomes false only when saveGpsSettings
        		// runs.
        		trackingToggle.setChecked(false);
        	}
        });

        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Tracking counts as available only when TrackingAllowed is set and at least one provider is
	 * on; for example, GPS off with network on still yields true.
	 */
	protected boolean isLocationTrackingAvailable()
	{
		boolean isLocationAvailable = false;
		if (Settings2.getBoolean(SettingKey.TrackingAllowed))
		{
			LocationManager locationService = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(locationService != null)
			{
				boolean networkEnabled = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean gpsEnabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
				isLocationAvailable = networkEnabled || gpsEnabled;
			}
		}
		return isLocationAvailable;
	}

	protected void hideSessionRows()
	{
		// Only hides rows and never makes them visible again; outside restricted mode the rows
		// keep whatever visibility they already have.
		if (Session.restrictedMode)
		{
			synchronizeRow.setVisibility(View.GONE);
			sendTypingStatusRow.setVisibility(View.GONE);
			shareOnlineStatusRow.setVisibility(View.GONE);
			countryCodeRow.setVisibility(View.GONE);
			gpsRow.setVisibility(View.GONE);
		}
	}

	protected void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The dummy edit text supplies the window token, and flags 0 hide the keyboard however it
		// was shown.
		imm.hideSoftInputFromWindow(dummyEditText.getWindowToken(), 0);
	}

    public void openHistory()
    {
    	AppContext.showHistory(instance);
    }

	public void openFeedback()
	{
		AppContext.showFeedback(instance);
	}

	/**
	 * Copies stored settings into the views and fills in first-time defaults. A failure at any
	 * step is logged, and the views after that step stay unfilled.
	 */
	protected void loadSettings()
	{
		try
		{
			// Each *Set flag records that its default was applied, so true is written only once.
			// On first load CaptureSMS becomes true; if the user later turns it off, the flag
			// keeps it off on every later load.
			if (!Settings2.getBoolean(SettingKey.CaptureSMSSet))
			{
                Settings2.setBoolean(SettingKey.CaptureSMS, true);
                Settings2.setBoolean(SettingKey.CaptureSMSSet, true);
			}
			if (!Settings2.getBoolean(SettingKey.ShowMessagePreviewSet))
			{
                Settings2.setBoolean(SettingKey.ShowMessagePreview, true);
                Settings2.setBoolean(SettingKey.ShowMessagePreviewSet, true);
			}
			if (!Settings2.getBoolean(SettingKey.SendTypingAndSeenSet))
			{
                Settings2.setBoolean(SettingKey.SendTypingAndSeen, true);
                Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
			}
			if (!Settings2.getBoolean(SettingKey.ShareOnlineStatusSet))
			{
                Settings2.setBoolean(SettingKey.ShareOnlineStatus, true);
                Settings2.setBoolean(SettingKey.ShareOnlineStatusSet, true);
			}
			if (!Settings2.getBoolean(SettingKey.EnableAutomaticQualitySwitchingSet))
			{
                Settings2.setBoolean(SettingKey.EnableAutomaticQualitySwitching, true);
                Settings2.setBoolean(SettingKey.EnableAutomaticQualitySwitchingSet, true);
			}
			realTimeVoicemail = Settings2.getBoolean(SettingKey.RealTimeVoicemail);

			// The shared checked-change listener is already attached, so each setChecked that
			// changes a state fires it and writes the value just read back to Settings2;
			// trackingToggle uses a click listener and is not affected.
			hideKeyboardToggle.setChecked(Settings2.getBoolean(SettingKey.HideKeyboardOnSendMessage));
			captureSmsToggle.setChecked(Settings2.getBoolean(SettingKey.CaptureSMS));
			showMessagePreviewToggle.setChecked(Settings2.getBoolean(SettingKey.ShowMessagePreview));
			sendTypingToggle.setChecked(Settings2.getBoolean(SettingKey.SendTypingAndSeen));
			shareOnlineToggle.setChecked(Settings2.getBoolean(SettingKey.ShareOnlineStatus));
			trackingToggle.setChecked(Settings2.getBoolean(SettingKey.EnableTracking));
			autoQualityToggle.setChecked(Settings2.getBoolean(SettingKey.EnableAutomaticQualitySwitching));
			updateGpsDisplay();

			echoTailLengthEdit.setText("" + Settings2.getInt(SettingKey.EchoTailLength));
			echoDelayBufferEdit.setText("" + Settings2.getInt(SettingKey.EchoDelayBufferSize));
			int countryCode = Settings2.getInt(SettingKey.CountryCode);
			// 0 is treated as no country code and shown as blank; a stored 44 shows "44".
			if (countryCode != 0)
			{
				countryCodeText.setText("" + countryCode);
			}
			else
			{
				countryCodeText.setText("");
			}
			int areaCode = Settings2.getInt(SettingKey.AreaCode);
			// An area code of 0 hides the field entirely instead of showing it blank.
			if (areaCode != 0)
			{
				areaCodeText.setVisibility(View.VISIBLE);
				areaCodeText.setText("" + areaCode);
			}
			else
			{
				areaCodeText.setVisibility(View.GONE);
				areaCodeText.setText("");
			}

			// The tracking row is visible only while tracking is allowed, matching the same check
			// in isLocationTrackingAvailable.
			if (Settings2.getBoolean(SettingKey.TrackingAllowed) == true)
			{
				trackingRow.setVisibility(View.VISIBLE);
			}
			else
			{
				trackingRow.setVisibility(View.GONE);
			}
			echoCancelToggle.setChecked(Settings2.getBoolean(SettingKey.EchoCancel));
			forceUnmuteToggle.setChecked(Settings2.getBoolean(SettingKey.ForceUnmutedMic));
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Exception loading advanced settings", e);
		}
	}


	void bindCallService()
	{
		if (!bound)
		{
			// Bind to CallManager
			Intent intent = new Intent(this, CallManager.class);
			// BIND_AUTO_CREATE creates CallManager if it is not running. bound is set at once,
			// before serviceConnection reports the connection.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bound = true;
		}
	}

	void unbindCallService()
	{
		if (bound) {
			// Unbind from the service
			unbindService(serviceConnection);
			bound = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		// On return from the system location settings, the toggle and the stored flag are set to
		// match what is now available, whatever the result code. Location updates start only when
		// a provider is on.
		case SettingsActivity.LOCATION_SETTINGS_REQUEST:
			if (isLocationTrackingAvailable() == false)
			{
				trackingToggle.setChecked(false);
				Settings2.setBoolean(SettingKey.EnableTracking, false);
			}
			else
			{
				trackingToggle.setChecked(true);
				Settings2.setBoolean(SettingKey.EnableTracking, true);
				CallManager.startLocationUpdates();
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{

			super.onCreate(savedInstanceState);
			// Set first so that the row click handlers, which pass instance to AppContext, refer
			// to this activity.
			instance = this;
			setContentView(LayoutRes.more);

			// Replaces the shared static animation with one loaded for this activity.
			rotateAnimation = AnimationUtils.loadAnimation(this, AnimRes.rotate);

			autoSyncToggle = (ToggleButton) findViewById(IdRes.toggleButtonAutoSync);
			echoCancelToggle = (ToggleButton) findViewById(IdRes.toggleButtonEchoCancel);
			forceUnmuteToggle = (ToggleButton) findViewById(IdRes.toggleButtonForceUnmuteMic);
			hideKeyboardToggle = (ToggleButton) findViewById(IdRes.toggleButtonHideKeyboardOnSendMessage);
			captureSmsToggle = (ToggleButton) findViewById(IdRes.toggleButtonCaptureSMS);
			showMessagePreviewToggle = (ToggleButton) findViewById(IdRes.toggleButtonShowMessagePreview);
			sendTypingToggle = (ToggleButton) findViewById(IdRes.toggleButtonSendTypingStatus);
			shareOnlineToggle = (ToggleButton) findViewById(IdRes.toggleButtonShareOnlineStatus);
			trackingToggle = (ToggleButton) findViewById(IdRes.toggleButtonEnableTracking);
			showTutorialToggle = (ToggleButton) findViewById(IdRes.toggleButtonShowTutorial);
			autoQualityToggle = (ToggleButton) findViewById(IdRes.toggleButtonAutoQualityAdjustment);
			aboutText = (TextView) findViewById(IdRes.textViewAbout);
			dummyEditText = (EditText) findViewById(IdRes.editTextDummy);
			echoTailLengthEdit = (EditText) findViewById(IdRes.editTextEchoTailLength);
			echoDelayBufferEdit = (EditText) findViewById(IdRes.editTextEchoDelayBufferSize);
			latitudeText = (TextView) findViewById(IdRes.textViewGPSLatitude);
			longitudeText = (TextView) findViewById(IdRes.textViewGPSLongitude);
			countryCodeText = (TextView) findViewById(IdRes.textViewCountryCode);
			areaCodeText = (TextView) findViewById(IdRes.textViewAreaCode);

			historyRow = (RelativeLayout) findViewById(IdRes.tableRowHistory);
			feedbackRow = (RelativeLayout) findViewById(IdRes.tableRowFeedback);
			aboutRow = (RelativeLayout) findViewById(IdRes.tableRowAbout);
			synchronizeRow = (RelativeLayout) findViewById(IdRes.tableRowSynchronize);
			syncContactsRow = (RelativeLayout) findViewById(IdRes.tableRowSyncContacts);

			captureSmsRow = (RelativeLayout) findViewById(IdRes.tableRowCaptureSMS);
			showMessagePreviewRow = (RelativeLayout) findViewById(IdRes.tableRowShowMessagePreview);
			sendTypingStatusRow = (RelativeLayout) findViewById(IdRes.tableRowSendTypingStatus);
			shareOnlineStatusRow = (RelativeLayout) findViewById(IdRes.tableRowShareOnlineStatus);
			countryCodeRow = (RelativeLayout) findViewById(IdRes.tableRowCountryCode);
			gpsRow = (RelativeLayout) findViewById(IdRes.tableRowGPS);
			hideKeyboardRow = (RelativeLayout) findViewById(IdRes.tableRowHideKeyboardOnSendMessage);
			trackingRow = (RelativeLayout) findViewById(IdRes.tableRowEnableTracking);

			recordingsRow = (RelativeLayout) findViewById(IdRes.tableRowRecordings);
			recordingsText = (TextView) findViewById(IdRes.textViewRecordings);
			// The recordings row may be absent from the layout; in that case the whole recordings
			// setup is skipped.
			if(recordingsRow != null)
			{
				if (Settings2.getBoolean(SettingKey.RecordingEnabled))
				{
					recordingsRow.setVisibility(View.VISIBLE);
				}
				else
				{
					recordingsRow.setVisibility(View.GONE);
				}

				Environment.getExternalStorageDirectory().getPath();
				// listFiles returns null when the directory does not exist or cannot be read. In
				// that case no popup is built and the recordings text gets no click listener.
				recordingFiles = new File(StoragePaths.recordingsDirectory).listFiles();
				if(recordingFiles != null)
				{
					// Each popup item shows one entry's name, at the same index as in
					// recordingFiles.
					String [] items = new String[recordingFiles.length];
					for(int i = 0; i < recordingFiles.length; i++)
					{
						items[i] = recordingFiles[i].getName();
					}

					recordingsPopup = new ListPopupWindow(this);
					recordingsPopup.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
					recordingsPopup.setAnchorView(recordingsText);
					recordingsPopup.setModal(true);
					recordingsPopup.setOnItemClickListener(new OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// Each entry is treated as a directory holding record_player.pcm and
							// record_mic.pcm. The paths are concatenated directly, so
							// recordingsDirectory has to end with a separator.
							final File recording = recordingFiles[position];
							AudioManager audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
        		    		// Speakerphone is switched on before playback starts, so the mix is
        		    		// heard through the loudspeaker.
        		    		audioManager.setSpeakerphoneOn(true);


        		    		// A new single-thread executor for each tap keeps the file reading and
        		    		// playback off the main thread. Calling shutdown right after execute
        		    		// lets the queued task finish and then ends the thread.
        		    		final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();
        		    		playbackExecutor.execute(new Runnable(){

    							@Override
    							public void run()
    							{
									try
									{
										byte [] player;
										byte [] mic;
										String path = StoragePaths.recordingsDirectory + recording.getName() + "/record_player.pcm";
										// Buffers are sized from the file lengths, truncated to
										// int, and each file is then read byte by byte until its
										// buffer is full. If a file ends early, readByte throws
										// EOFException, which the outer catch logs.
										int size = (int) new File(path).length();
										player = new byte[size];

										path = StoragePaths.recordingsDirectory + recording.getName() + "/record_mic.pcm";
										size = (int) new File(path).length();
										mic = new byte[size];


										FileInputStream recordFile = new FileInputStream(StoragePaths.recordingsDirectory + recording.getName() + "/record_player.pcm");
										BufferedInputStream recordBuffer = new BufferedInputStream(recordFile);
        		    				    DataInputStream recordDataStream = new DataInputStream(recordBuffer);
        		    				    int count = 0;
        		    				    try
        		    				    {
        		    				    while (count < player.length)
        		    					{
        		    				    	byte current = recordDataStream.readByte();
        		    						player[count] = current;
        		    						count++;
        		    					}
        		    				    }
        		    				    finally
        		    				    {
        		    				    // Closing in finally releases the stream even when reading
        		    				    // fails partway.
        		    				    recordDataStream.close();
        		    				    }

        		    				    recordFile = new FileInputStream(StoragePaths.recordingsDirectory + recording.getName() + "/record_mic.pcm");
		    				    		recordBuffer = new BufferedInputStream(recordFile);
		    				    		recordDataStream = new DataInputStream(recordBuffer);
        		    				    count = 0;
        		    				    try
        		    				    {
        		    				    while (count < mic.length)
        		    					{
        		    						byte current = recordDataStream.readByte();
        		    						mic[count] = current;
        		    						count++;
        		    					}
        		    				    }
        		    				    finally
        		    				    {
        		    				    recordDataStream.close();
        		    				    }

        		    				    byte [] mixed;
        		    				    // The mix covers only the shorter recording; for example,
        		    				    // a 16000-byte player file and a 12000-byte mic file give
        		    				    // 12000 mixed bytes, and the player's last 4000 bytes are
        		    				    // dropped.
        		    				    if(player.length < mic.length)
        		    				    {
        		    				    	mixed = new byte[player.length];
        		    				    }
        		    				    else
        		    				    {
        		    				    	mixed = new byte[mic.length];
        		    				    }

        		    				    // Mix the two 16-bit little-endian PCM streams, scaled down and clamped to limit clipping
        		    				    count = 0;
								    	while(count < mixed.length)
								    	{
								    		// Each pair of bytes is one signed 16-bit sample,
								    		// scaled to about -1..1 by dividing by 32768; for
								    		// example, bytes 0x00, 0x40 read as 16384, giving 0.5.
								    		float micF = ByteBuffer.wrap(new byte []{mic[count], mic[count+1]}).order(ByteOrder.LITTLE_ENDIAN).getShort() / 32768.0f;
								    		float playerF = ByteBuffer.wrap(new byte []{player[count], player[count+1]}).order(ByteOrder.LITTLE_ENDIAN).getShort() / 32768.0f;
								    		// For example, two samples of 0.5 sum to 1.0 and scale
								    		// to 0.8, stored as (short)(0.8 × 32767) = 26213 and
								    		// written as low byte 0x65, then high byte 0x66.
								    		float mixedF =  (float) ((micF + playerF) * 0.8);
								    		// Two near full-scale samples sum to about 1.6 after
								    		// scaling and are clamped to 1.0, i.e. 32767; the
								    		// negative side likewise ends at -32767.
								    		if(mixedF > 1.0f)
								    		{
								    			mixedF = 1.0f;
								    		}
								    		if(mixedF < -1.0f)
								    		{
								    			mixedF = -1.0f;
								    		}
								    		short mixedS = (short)(mixedF * 32767.0f);
								    		mixed[count] = (byte)(mixedS & 0xFF);
								    		mixed[count+1] = (byte)((mixedS >> 8) & 0xFF);
								    		count += 2;
								    	}

        		    					// Plays the mix as 8000 Hz mono 16-bit PCM, the layout the
        		    					// mixer produced, with a buffer the size of the whole mix.
        		    					AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mixed.length, AudioTrack.MODE_STREAM);
										try
										{
											// At 8000 two-byte samples per second, a 32000-byte
											// mix keeps this thread waiting 2000 ms before
											// release.
											audioTrack.play();
											audioTrack.write(mixed, 0, mixed.length);
											// Wait for the written samples to play out before releasing the track.
											Thread.sleep(mixed.length * 1000L / (8000 * 2));
										}
										finally
										{
											// Releasing in finally frees the track even if
											// playing, writing or the wait is interrupted.
											audioTrack.release();
										}
									}
									catch (Exception e)
									{
										Session.logError(TAG, "Error playing back mixed conversation", e);
									}
    							}

        		    		});
        		    		playbackExecutor.shutdown();
						}
					});
					recordingsText.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The popup was anchored to this text and made modal above, so it
							// opens under the label and takes touches until an item is chosen or
							// it is dismissed.
							recordingsPopup.show();
						}

					});
				}
			}



			Resources resources = this.getResources();
			purchaseDidPage = resources.getString(StringRes.purchase_did_page);

			countryCodeLabel = resources.getString(StringRes.Text_Country_Code);
			areaCodeLabel = resources.getString(StringRes.Text_Country_Area_Code);
			loginErrorMessage = this.getString(StringRes.Error_Login);

			// One listener serves all toggles registered near the end of onCreate and picks the
			// setting by view id. While settings are locked, a toggle still flips on screen but
			// nothing is stored.
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (!Session.isSettingsLocked())
					{
						int id = buttonView.getId();
						if (id == IdRes.toggleButtonHideKeyboardOnSendMessage)
						{
							Settings2.setBoolean(SettingKey.HideKeyboardOnSendMessage, isChecked);
						}
						else if (id == IdRes.toggleButtonCaptureSMS)
						{
							Settings2.setBoolean(SettingKey.CaptureSMS, isChecked);
						}
						else if (id == IdRes.toggleButtonShowMessagePreview)
						{
							Settings2.setBoolean(SettingKey.ShowMessagePreview, isChecked);
						}
						else if (id == IdRes.toggleButtonShowSponsors)
						{
							Settings2.setBoolean(SettingKey.ShowSponsorOffers, isChecked);
						}
						else if (id == IdRes.toggleButtonSendTypingStatus)
						{
							Settings2.setBoolean(SettingKey.SendTypingAndSeen, isChecked);
						}
						else if (id == IdRes.toggleButtonShareOnlineStatus)
						{
							Settings2.setBoolean(SettingKey.ShareOnlineStatus, isChecked);
						}
						else if (id == IdRes.toggleButtonAutoQualityAdjustment)
						{
							Settings2.setBoolean(SettingKey.EnableAutomaticQualitySwitching, isChecked);
						}
						else if (id == IdRes.toggleButtonEchoCancel)
						{
							Settings2.setBoolean(SettingKey.EchoCancel, isChecked);
						}
						else if (id == IdRes.toggleButtonForceUnmuteMic)
						{
							Settings2.setBoolean(SettingKey.ForceUnmutedMic, isChecked);
						}
					}
				}
			};

			// A click listener means only user taps start or stop updates. Turning tracking on
			// without a provider opens the dialog, and turning it off stops updates at once; the
			// stored EnableTracking changes only in saveGpsSettings or onActivityResult.
			trackingToggle.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					if (trackingToggle.isChecked())
					{
						if (isLocationTrackingAvailable())
						{
							//enable tracking.
							CallManager.startLocationUpdates();
						}
						else
						{
							//show dialog asking for gps or network.
							showLocationSettingsDialog();
						}
					}
					else
					{
						CallManager.stopLocationUpdates();
					}


				}
			});

			// Each tap writes both HasSeen flags directly, regardless of the settings lock.
			showTutorialToggle.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					if (showTutorialToggle.isChecked())
					{
						Settings2.setBoolean(SettingKey.HasSeenMainTutorial, true);
						Settings2.setBoolean(SettingKey.HasSeenGiftCentreTutorial, true);
					}
					else
					{
						Settings2.setBoolean(SettingKey.HasSeenMainTutorial, false);
						Settings2.setBoolean(SettingKey.HasSeenGiftCentreTutorial, false);
					}


				}
			});

			backButton = (Button) findViewById(IdRes.buttonBack);
			backButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					finish();

				}
			});


			synchronizeButton = (Button) findViewById(IdRes.buttonSynchronize);
			synchronizeButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Session's synchronizing flag prevents overlapping runs. The spinner starts
					// here and stops when SynchronizeTask calls stopRefreshAnimation, while the
					// group-membership check runs alongside without its own guard.
					if (!Session.isSynchronizing())
					{
						synchronizeButton.startAnimation(rotateAnimation);
						new SynchronizeTask(MoreActivity.this).Execute();
						new GroupMembershipsCheckerTask(MoreActivity.this, false).Execute();
					}
				}
			});

			syncContactsButton = (Button) findViewById(IdRes.buttonSyncContacts);
			syncContactsButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A contact rebuild is refused while a synchronize runs; its spinner starts in
					// SyncContactsTask.onPreExecute rather than here.
					if (!Session.isSynchronizing())
					{
						new SyncContactsTask().Execute();
					}
				}
			});

			historyRow.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					openHistory();
				}
			});

			feedbackRow.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					openFeedback();
				}
			});

			aboutRow.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AppContext.showAbout(instance);
				}
			});

			// The listener is attached before onResume calls loadSettings, which is why loading
			// the saved values fires it.
			autoSyncToggle.setOnCheckedChangeListener(listener);
			echoCancelToggle.setOnCheckedChangeListener(listener);
			forceUnmuteToggle.setOnCheckedChangeListener(listener);
			hideKeyboardToggle.setOnCheckedChangeListener(listener);
			captureSmsToggle.setOnCheckedChangeListener(listener);
			showMessagePreviewToggle.setOnCheckedChangeListener(listener);
			sendTypingToggle.setOnCheckedChangeListener(listener);
			shareOnlineToggle.setOnCheckedChangeListener(listener);
			autoQualityToggle.setOnCheckedChangeListener(listener);
			dummyFocusLayout = (LinearLayout) findViewById(IdRes.linearLayoutDummyFocusAdvancedSettings);
			backLayout = (LinearLayout) findViewById(IdRes.linearLayoutBack);

			appNumber = resources.getString(StringRes.Text_App_Number);
            appNumber = Session.formatAppText(appNumber);
			backLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
			dummyFocusLayout = (LinearLayout) findViewById(IdRes.linearLayoutDummyFocusAdvancedSettings);
			// getPackageInfo can throw NameNotFoundException, which lands in the catch below like
			// any other failure here.
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			// An exception anywhere above is only logged. The activity stays open with whatever
			// views were assigned before the failure.
			Session.logError(TAG, "Error creating MoreActivity.", e);
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Stores the id at the selected position as UserCID; an id that is not a number is ignored,
	 * and the previous value stays.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		try
		{
			Long black = Long.parseLong(userIds.get(pos));
			Settings2.setLong(SettingKey.UserCID, black.longValue());
		}
		catch (NumberFormatException e)
		{

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{

	}

	/**
	 * Saves first, then unbinds and hides the keyboard. A failure in one step skips the rest, and
	 * the exception is logged.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			saveGpsSettings();

			unbindCallService();

			if (!Session.isSettingsLocked())
			{

			}
			hideKeyboard();
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Error Pausing Settings.", e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// If a synchronize started earlier is still running, the spin restarts on the current
		// button, for example after leaving the screen and returning.
		if (Session.isSynchronizing() == true)
		{
			synchronizeButton.startAnimation(rotateAnimation);
		}
		bindCallService();

		// Settings load before hideSessionRows, so restricted mode hides rows only after they have
		// been filled.
		loadSettings();
		hideSessionRows();
	}

	/**
	 * Location lookup for the GPS button. Only a result of 1 copies the task's latitude and
	 * longitude into the text fields; any other result leaves them unchanged.
	 */
	protected class GpsLookupTask extends LocationAwareTask
	{
		public GpsLookupTask(Activity activity)
		{
			super(activity);
		}

		@Override
		protected void handleResult(Integer result)
		{
			super.handleResult(result);
			if(result.intValue() == 1)
			{
				double latitude = this.latitude;
				double longitude = this.longitude;
				// "#.##" keeps at most two decimals and drops trailing zeros: 51.4789 gives
				// "51.48" and 10.5 gives "10.5". The default locale may produce a comma, which
				// saveGpsSettings converts back.
				DecimalFormat threeDec = new DecimalFormat("#.##");
				latitudeText.setText(threeDec.format(latitude));
				longitudeText.setText(threeDec.format(longitude));
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Casts the background result to Integer for handleResult, which compares it with 1.
			handleResult((Integer) result);
		}

	}
}
