/*
 * Shows an incoming call. onCreate fills in the caller's number, an optional reached-number line
 * and a contact picture from the intent extras, and may preload a post-call interstitial ad.
 * onResume wakes the screen, takes audio focus, rings or vibrates according to the ringer mode,
 * starts a thread that waits for the caller to cancel, and starts a timeout that finishes the
 * screen. The user accepts, rejects, or the caller cancels, and each path stops ringing and
 * finishes. The missedCallPending flag, set in onCreate and cleared on accept, decides in
 * onDestroy whether a missed call is reported: on the app's own route when the intent carries
 * ExtraAppCall, and by notification otherwise.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.CallRecord;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

import java.io.IOException;

public class RingingActivity extends StatisticsActivity {

	protected static Bitmap defaultAvatar;
	protected ImageView contactImage;
	protected ImageView contactBackground;
	protected ImageView contactBackgroundOverlay;

	protected TextView phoneNumberText;

	protected Button acceptButton;
	protected Button rejectButton;

	protected String reachedText;

	public static Vibrator vibrator;

	/**
	 * Static, so RejectCall shows the ad loaded by the most recent onCreate.
	 */
	private static InterstitialAd postCallAd;

	private static final String logTag = RingingActivity.class.getName();
	/**
	 * Vibrator pattern in milliseconds: start at once, vibrate 1 s, pause 1 s; vibrate(..., 0)
	 * repeats it from index 0 until cancel is called.
	 */
	public static long[] vibrationPattern = {0, 1 * 1000, 1 * 1000 };

	/**
	 * Static player shared by playRingtone, stopRinging and cancelCall; stopRinging releases it
	 * and sets it to null, so a second stop does nothing.
	 */
	protected static MediaPlayer ringtonePlayer = null;
	protected boolean isTransfer = false;
	protected byte callRole = 0;
	protected String phoneNumber;

	/**
	 * True while the call is unanswered and should be reported as missed in onDestroy; onCreate
	 * sets it, acceptCall clears it, and RejectCall keeps it only for app calls.
	 */
	protected boolean missedCallPending = false;

	{
		// Writes the static activityType each time an instance is constructed, before onCreate
		// runs.
		activityType = "K";
	}

	private void stopRinging() {
		if (ringtonePlayer != null)
		{
			// stop can throw IllegalStateException if playRingtone failed before the player was
			// ready; it is caught so release and the vibrator cancel still run.
			try {
				if (ringtonePlayer.isPlaying()) {
					ringtonePlayer.stop();
				}
			} catch (IllegalStateException e) {
				Session.logError(logTag, "MediaPlayer not initialized when calling stop", e);
			}

			ringtonePlayer.release();
			ringtonePlayer = null;
		}

		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	public void AcceptCallButton(View view) {
		acceptCall();
	}

	public void RejectCall(View view) {
		Session.logDebug(logTag, "Rejecting call");

		Session.callRejected = true;
		// A call the app's router rang is refused and noted as missed the app's way, in onDestroy
		boolean appCall = getIntent().getBooleanExtra("ExtraAppCall", false);
		missedCallPending = appCall;
		// Other calls get a busy signal now; if sending fails, the error is logged and the
		// rejection goes on.
		try {
			if (!appCall)
				Session.callHandler.sendBusy();
		} catch (IOException e) {
			Session.logError(logTag, "Exception sending busy signal", e);
		}

		// A missed record is added only when the caller number is non-blank and not on the ignore
		// list.
		if (!appCall && AppState.numberFormatter != null && StringUtils.isNotBlank(AppState.numberFormatter.getCallerNumber())
				&& !Session.isIgnoredNumber(AppState.numberFormatter.getCallerNumber())) {
			Session.addCallRecord(new CallRecord(CallType.MISSED, AppState.numberFormatter.getCallerNumber(), 0, 0, 0));
		}

		// Audio mode, focus and the Session audio hold are given back before ringing stops,
		// undoing what onResume set up.
		Session.audioManager.setMode(AudioManager.MODE_NORMAL);
		Session.audioManager.abandonAudioFocus(Session.audioFocusListener);
		Session.releaseAudio(Session.audioManager);
		stopRinging();
		// The interstitial appears only if it has finished loading by now; otherwise the rejection
		// goes on without it.
		if ((postCallAd != null)) {
			if (postCallAd.isLoaded()) {
				postCallAd.show();
			}
		}

		finish();
	}

	protected void playRingtone() {
		try {
			// Falls back to the raw resource "ringing1" when the configured name is empty or
			// cannot be read.
			String ringtoneName = "ringing1";
			try {
				ringtoneName = getResources().getString(ResourceIds.StringRes.Preference_Ringtone);

				if (StringUtils.isNullOrEmpty(ringtoneName)) {
					ringtoneName = "ringing1";
				}
			} catch (Exception e) {
				ringtoneName = "ringing1";
			}

			// Builds an android.resource URI to a raw resource in Session.packageName, e.g. the
			// name "ringing1" gives ".../raw/ringing1".
			Uri ringtone = Uri.parse("android.resource://" + Session.packageName + "/raw/" + ringtoneName);
			ringtonePlayer = new MediaPlayer();
			ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
			ringtonePlayer.setDataSource(this, ringtone);
			// Any failure here is logged and the call goes on without a ringtone; vibration,
			// started later in onResume, is unaffected.
			ringtonePlayer.prepare();
			ringtonePlayer.setLooping(true);
			ringtonePlayer.start();
		} catch (IllegalArgumentException e) {
			Session.logError(logTag, "PlayRingtone Exception", e);
		} catch (SecurityException e) {
			Session.logError(logTag, "PlayRingtone Exception", e);
		} catch (IllegalStateException e) {
			Session.logError(logTag, "PlayRingtone Exception", e);
		} catch (IOException e) {
			Session.logError(logTag, "PlayRingtone Exception", e);
		}
	}

	protected void listenForCancel() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Transfers skip the wait; otherwise a true result from waitForCancel means
					// the caller cancelled, so CallManager is told and cancelCall runs on this
					// thread.
					if (!isTransfer && Session.callHandler.waitForCancel()) {
						CallManager.onCallCancelled();
						Session.logDebug(logTag, "Call Cancelled by counter party.");
						cancelCall();
					} else {
						Session.logDebug(logTag, "Calling socket has been closed before cancel.");
					}
				}
			}).start();
		} catch (Exception e) {
			Session.logError(logTag, "ReceiveCancel", e);
		}
	}

	public void acceptCall() {
		// Cleared first so that onDestroy, which follows finish, reports no missed call.
		missedCallPending = false;
		Session.setCallPending(true);
		Session.callRejected = false;
		Intent callActivityIntent = new Intent(this, CallActivity.class);
		callActivityIntent.putExtra("PhoneNumber", phoneNumber);

		if (isTransfer) {
			callActivityIntent.putExtra("ExtraIsTransfer", isTransfer);
			callActivityIntent.putExtra("ExtraCallRole", callRole);
		}

		CallActivity.createCallExtra = false;
		stopRinging();

		// A call the app's router rang (its RegistrationThread) is answered on the app's call screen
		if (getIntent().getBooleanExtra("ExtraAppCall", false)) {
			// The intent is copied with all its extras and pointed at the app's CallActivity, with
			// createCall cleared; the return skips the accept signal sent for other calls.
			com.peltadex.android.horizoncall.layout.CallActivity.createCall = false;
			startActivity(new Intent(getIntent()).setClass(this, com.peltadex.android.horizoncall.layout.CallActivity.class));
			finish();
			return;
		}

		try {
			Session.callHandler.sendAccept();
			startActivity(callActivityIntent);
		} catch (IOException e) {
			// If the accept cannot be sent, no call screen starts and the call is logged as missed
			// under the same caller-number rule as RejectCall; finally closes this screen either
			// way.
			if (AppState.numberFormatter != null && StringUtils.isNotBlank(AppState.numberFormatter.getCallerNumber())
					&& !Session.isIgnoredNumber(AppState.numberFormatter.getCallerNumber())) {
				Session.addCallRecord(new CallRecord(CallType.MISSED, AppState.numberFormatter.getCallerNumber(), 0, 0, 0));
			}
		} finally {
			finish();
		}
	}

	/**
	 * Runs on the cancel-listener thread. It records the missed call and stops the player without
	 * releasing it. missedCallPending stays set, so onDestroy also reports the call and releases
	 * the player through stopRinging.
	 */
	public void cancelCall() {
		if (AppState.numberFormatter != null && StringUtils.isNotBlank(AppState.numberFormatter.getCallerNumber())
				&& !Session.isIgnoredNumber(AppState.numberFormatter.getCallerNumber())) {
			Session.addCallRecord(new CallRecord(CallType.MISSED, AppState.numberFormatter.getCallerNumber(), 0, 0, 0));
		}

		try {
			MediaPlayer player = ringtonePlayer;
			if (player != null && player.isPlaying()) {
				player.stop();
			}
		} catch (IllegalStateException e) {
			Session.logError(logTag, "MediaPlayer not initialized when calling stop", e);
		}

		if (vibrator != null) {
			vibrator.cancel();
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		// Intentionally blank. Disable back button.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Session.logDebug(logTag, "Creating RingingActivity...");
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.ringing);
		// The call counts as missed until accepted; a timeout finish or a caller cancel keeps this
		// true.
		missedCallPending = true;

		contactImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewContact);
		contactBackground = (ImageView) findViewById(ResourceIds.IdRes.imageViewContactBackground);
		contactBackgroundOverlay = (ImageView) findViewById(ResourceIds.IdRes.imageViewContactBackgroundOverlay);
		phoneNumberText = (TextView) findViewById(ResourceIds.IdRes.textViewPhoneNumber);
		acceptButton = (Button) findViewById(ResourceIds.IdRes.buttonAccept);
		rejectButton = (Button) findViewById(ResourceIds.IdRes.buttonReject);

		reachedText = getResources().getString(ResourceIds.StringRes.Text_Caller_Reached);
		// The default avatar is decoded once and kept in a static field for later instances.
		if (defaultAvatar == null) {
			defaultAvatar = Session.toAvatar(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.default_avatar));
		}

		Bundle extras = getIntent().getExtras();

		// With no extras nothing below runs: no number is shown, transfer fields keep their
		// defaults and no ad is loaded.
		if (extras != null) {
			phoneNumber = extras.getString("PhoneNumber");
			// The credit extra overwrites the shared Session.credit; getDouble gives 0.0 when the
			// key is absent.
			Session.credit = extras.getDouble("Credit");

			// The transfer role is read only when the transfer key is present; otherwise the
			// screen handles a plain call with role 0.
			if (extras.containsKey("ExtraIsTransfer")) {
				isTransfer = extras.getBoolean("ExtraIsTransfer");
				callRole = extras.getByte("ExtraCallRole");
			} else {
				isTransfer = false;
				callRole = 0;
			}

			int numberCount = CallerIdNumbers.getCount();

			long routeCredit = AppState.numberFormatter.getReachedNumber();

			String inboundNumber = Session.formatNumber(phoneNumber, false);
			// With a positive reached number and more than one caller ID number, two lines are
			// added, e.g. caller 123 reached via 456 shows "123", the reached text, then "456".
			if (routeCredit > 0 && numberCount > 1) {
				inboundNumber = new StringBuilder().append(inboundNumber).append("\n").append(reachedText).append("\n").append(Session.formatNumber(String.valueOf(routeCredit), false)).toString();
			}

			phoneNumberText.setText(Session.formatNumber(inboundNumber, false));
			long contactId = Session.getContactId(phoneNumber);

			long contactNumber = 0;
			// An empty or non-numeric number leaves contactNumber at 0; the parse error is
			// swallowed.
			if (StringUtils.isNotEmpty(phoneNumber)) {
				try {
					contactNumber = Long.parseLong(Session.normalizeNumber(phoneNumber));
				} catch (Exception e) {
				}
			}

			Bitmap contactNumberBitmap = Session.toAvatar(Session.loadNumberImage(this, contactNumber));

			Bitmap contactBitmap = null;

			// Picture order: the image stored for the number, then the contact's photo when
			// contactId is positive; a background is drawn only from a real picture.
			if ((contactNumberBitmap != null) || ((contactId > 0))) {
				contactBitmap = contactNumberBitmap;
				if (contactNumberBitmap == null) {
					contactBitmap = Session.loadContactPhoto(this, contactId, true, false);
				}

				if (contactBitmap != null) {
					contactImage.setImageBitmap(contactBitmap);
					contactBackground.setImageBitmap(Session.createBackground(this, contactBitmap));
				}
			}

			// Without a picture, a text avatar is drawn from the contact name, or else from
			// contactNumber's digits, which are "0" when parsing failed.
			if (contactBitmap == null) {
				String contactLabel = Session.getContactName(contactId);
				if (StringUtils.isNotBlank(contactLabel)) {
					contactImage.setImageBitmap(Session.createTextAvatar(contactLabel));
				} else {
					contactImage.setImageBitmap(Session.createTextAvatar(String.valueOf(contactNumber)));
				}
			}

			if (Settings2.getBoolean(SettingKey.ShowGoogleAds)) {
				postCallAd = new InterstitialAd(this);
				postCallAd.setAdUnitId(getString(ResourceIds.StringRes.Post_Call_Ad_ID));
				AdRequest adRequest = new AdRequest.Builder().build();
				postCallAd.loadAd(adRequest);
				// Leaving the app through the ad marks the registration refresh as not done and
				// records the ad click as the reason for the next refresh.
				postCallAd.setAdListener(new AdListener() {
					@Override
					public void onAdLeftApplication() {
						Settings2.putBoolean(SettingKey.RegisterRefreshCompleted, false);
						RegistrationTask.setPendingRefreshReason(AnalyticsEvent.AdPostCallClick);
						CallManager.onPostCallAdClick();
					}
				});
			}
			Session.logDebug(logTag, "RingingActivity created");
		}
	}

	@Override
	protected void onDestroy() {
		Session.releaseAudio(Session.audioManager);

		// A screen turned is made again and still rings
		if (missedCallPending && !isChangingConfigurations()) {
			// A call the app's router rang, rejected or rung out: refused at the app's server (off the UI thread), missed in the app's recents and notification
			if (getIntent().getBooleanExtra("ExtraAppCall", false)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						com.peltadex.android.horizoncall.Session.Server.RefuseCall();
					}
				}).start();
				com.peltadex.android.horizoncall.Session.ShowMissedCall(com.peltadex.android.horizoncall.network.ServerHub.callDetails.cid);
			} else
				NotificationHelper.showMissedCall(this, phoneNumber);
			missedCallPending = false;
		}

		// stopRinging runs on every destroy, configuration changes included, releasing the player;
		// a recreated screen rings again from its own onResume.
		stopRinging();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Any of these three key codes answers the call and consumes the event; other keys go to
		// the default handling.
		if ((keyCode == 85) || (keyCode == 5) || (keyCode == 79)) {
			acceptCall();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	protected void onPause() {
		Session.logDebug(logTag, "Pausing RingingActivity...");
		// Ringing stops whenever the screen is paused; the next onResume starts it again.
		stopRinging();
		super.onPause();
		Session.logDebug(logTag, "RingingActivity paused");
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Set the window to stay awake.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			if (Session.audioManager == null) {
				Session.audioManager = (AudioManager) Session.getAppContext().getSystemService(Context.AUDIO_SERVICE);
			}

			Session.audioManager.setMode(AudioManager.MODE_RINGTONE);

			// Focus is requested as transient on the music stream; a refusal is only logged and
			// ringing goes on.
			int status = Session.audioManager.requestAudioFocus(Session.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

			if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Session.logDebug(logTag, "Failed to get audio focus.");
			}

			Session.acquireAudio(Session.audioManager);

			// Normal mode rings and vibrates, vibrate mode only vibrates, and silent mode does
			// neither.
			int mode = Session.audioManager.getRingerMode();
			if (mode == AudioManager.RINGER_MODE_NORMAL) {
				playRingtone();
				vibrator.vibrate(vibrationPattern, 0);
			} else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
				vibrator.vibrate(vibrationPattern, 0);
			}

			// Every resume starts another cancel-listener thread and another timeout timer.
			listenForCancel();

			// RingingTimeout is in seconds, e.g. 30 gives a 30000 ms timer; when it runs out,
			// finish leaves missedCallPending set, so onDestroy reports a missed call.
			int ringingTimeout = Settings2.getInt(SettingKey.RingingTimeout) * 1000;
			new CountDownTimer(ringingTimeout, 1000) {
				public void onFinish() {
					finish();
				}

				public void onTick(long millisUntilFinished) {
				}
			}.start();
		} catch (Exception e) {
			Session.logError(logTag, "Resume Ringing Exception", e);
		}

		Session.logDebug(logTag, "RingingActivity resumed");
	}

	@Override
	protected void onStop() {
		stopRinging();
		super.onStop();
	}
}
