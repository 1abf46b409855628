/*
 * Shows an incoming conference invitation and rings until the user answers or declines. onCreate
 * fills the screen from the intent extras ExtraInviterNumber and ExtraConferenceNumber. onResume
 * starts a looping ringtone, vibration, both or neither, depending on the ringer mode. The player
 * and vibrator sit in static fields that stopRinging releases; pause, stop, destroy, accept and
 * reject all call it. Accepting opens CallActivity for the conference number, while rejecting
 * sends a busy signal and stores a missed-call record.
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
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.CallRecord;

import java.io.IOException;

public class ConferenceRingingActivity extends StatisticsActivity {
    private static final String TAG = ConferenceRingingActivity.class.getName();

    /**
     * Set on every onResume and cancelled by stopRinging.
     */
    public static Vibrator vibrator;
    /**
     * Vibrator patterns alternate off and on times in milliseconds: start at once, buzz 1000 ms,
     * pause 1000 ms. With repeat index 0 at the vibrate calls, the cycle loops until cancel().
     */
    public static long[] vibratePattern = { 0, 1000, 1000 };
    /**
     * Static, so one player is shared by all instances; null means nothing is playing or it was
     * already released.
     */
    protected static MediaPlayer mediaPlayer = null;
    /**
     * Decoded and formatted once, then reused by later instances.
     */
    protected static Bitmap defaultAvatar;

    {
        // Runs as each instance is made, so onCreate records this screen's own type.
        activityType = "K";
    }

    protected ImageView contactImage;
    protected ImageView contactBackground;
    protected ImageView contactBackgroundOverlay;
    protected TextView phoneNumberText;
    protected Button acceptButton;
    protected Button rejectButton;
    protected String reachedText;

    protected AudioManager audioManager;

    protected String inviterNumber;
    protected String conferenceNumber;

    /**
     * Can be called repeatedly: after the first call the player is null, so later calls only
     * cancel the vibrator.
     */
    private void stopRinging() {
        if (mediaPlayer != null) {
            try {
                // isPlaying() can throw IllegalStateException in a bad player state; the catch
                // lets release still run.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

            } catch (final IllegalStateException e) {
                Session.logError(TAG, "MediaPlayer not initialized when calling stop", e);
            }
            // Released whether or not stop() succeeded. Nulling it lets the next playRingtone
            // create a fresh player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Takes a View so it fits a click-handler signature; the view itself is not used.
     */
    public void AcceptCallButton(final View v) {

        this.acceptCall();
    }

    /**
     * Marks the call rejected and sends busy before stopping the ring. An IOException on busy is
     * only logged, and the missed-call record is still stored.
     */
    public void RejectCall(final View v) {
        Session.callRejected = true;
        try {
            Session.callHandler.sendBusy();
        } catch (final IOException e) {
            Session.logError(TAG, "Exception sending busy signal", e);
        }
        final CallRecord callRecord = new CallRecord(CallType.MISSED, AppState.NumberFormatter.getCurrentNumber(), 0, 0, 0);
        Session.addCallRecord(callRecord);
        stopRinging();
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while ringing.
    }

    /**
     * Without extras, no text or photo is set and conferenceNumber stays null, which acceptCall
     * then passes on.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Session.logDebug(TAG, "Creating RingingActivity...");
        super.onCreate(savedInstanceState);

        this.setContentView(ResourceIds.LayoutRes.conference_ringing);

        this.contactImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewContact);
        this.contactBackground = (ImageView) findViewById(ResourceIds.IdRes.imageViewContactBackground);
        this.contactBackgroundOverlay = (ImageView) findViewById(ResourceIds.IdRes.imageViewContactBackgroundOverlay);
        this.phoneNumberText = (TextView) findViewById(ResourceIds.IdRes.textViewPhoneNumber);
        this.acceptButton = (Button) findViewById(ResourceIds.IdRes.buttonAccept);
        this.rejectButton = (Button) findViewById(ResourceIds.IdRes.buttonReject);

        this.reachedText = this.getResources().getString(ResourceIds.StringRes.Text_Caller_Reached);
        // Checked against null so the resource is decoded only once per process.
        if (defaultAvatar == null) {
            defaultAvatar = BitmapFactory.decodeResource(this.getResources(), ResourceIds.DrawableRes.default_avatar);
            defaultAvatar = Session.formatAvatar(defaultAvatar);
        }

        final Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            inviterNumber = extras.getString("ExtraInviterNumber");
            conferenceNumber = extras.getString("ExtraConferenceNumber");

            final int callerIdCount = CallerIdNumbers.getCount();

            final long cId = AppState.NumberFormatter.getReachedNumber();
            // The reached line is added only when the reached number is positive and more than one
            // caller ID exists. For example, with cId 0 or a single caller ID, only the inviter's
            // number is shown.
            final String extraNumberString = cId > 0 && callerIdCount > 1 ? "\n" + reachedText + "\n" + Session.formatNumber(String.valueOf(cId), false)
                    : "";

            String displayNumber = Session.formatNumber(this.inviterNumber, false);
            displayNumber = displayNumber + extraNumberString;

            phoneNumberText.setText(Session.formatNumber(displayNumber, false));

            final long id = Session.getContactId(this.inviterNumber);

            // A photo is looked up only for a known contact (id > 0); otherwise the image views
            // keep their layout defaults.
            if (id > 0) {
                long invoiceNumber = 0;
                if (StringUtils.isValidNumber(this.inviterNumber)) {
                    try {
                        // A number that fails validation or parsing leaves the key at 0.
                        invoiceNumber = Long.parseLong(Session.getNumberKey(inviterNumber));
                    } catch (final Exception ex) {
                    }
                }

                // The photo stored under the number key wins, and the contact's own photo is the
                // fallback. The blurred background is only set when a real photo was found.
                Bitmap bitmap = Session.loadPhotoByKey(this, invoiceNumber);
                if (bitmap == null) {
                    bitmap = Session.loadContactPhoto(this, id, true, false);
                }
                if (bitmap == null) {
                    contactImage.setImageBitmap(defaultAvatar);
                } else {
                    contactImage.setImageBitmap(bitmap);
                    contactBackground.setImageBitmap(Session.createBackground(this, bitmap));
                }
            }

            Session.logDebug(TAG, "RingingActivity created");
        }
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Media play/pause, the call key and the headset hook all answer. Returning true consumes
        // the key.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            this.acceptCall();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        Session.logDebug(TAG, "Pausing RingingActivity...");
        stopRinging();
        // audioManager is null until the first onResume, hence the guard. Switching to normal mode
        // undoes onResume's ringtone mode.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        super.onPause();

        Session.logDebug(TAG, "RingingActivity paused");
    }

    @Override
    protected void onResume() {
        // super.onResume and all service setup share one try, so a failure is logged and the
        // screen stays up without ringing.
        try {
            super.onResume();

            // Keep the screen on and show the activity over the lock screen.
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The audio service comes from the Session context, not from this activity.
            audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            Session.applyAudioSettings(audioManager);

            final int ringerMode = audioManager.getRingerMode();
            // Normal mode gives ringtone plus vibration, vibrate mode gives vibration only, and
            // silent mode gives neither.
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                this.playRingtone();
                vibrator.vibrate(vibratePattern, 0);
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                vibrator.vibrate(vibratePattern, 0);
            }
        } catch (final Exception ex) {
            Session.logError(TAG, "Resume Ringing Exception", ex);
        }
        // Logged even when the try block failed.
        Session.logDebug(TAG, "RingingActivity resumed");

    }

    @Override
    protected void onStop() {
        stopRinging();
        super.onStop();
    }

    /**
     * Builds an android.resource URI for a raw resource in Session.packageName. For example, with
     * no preference it becomes .../raw/ringing1. The sound loops on the ring stream.
     */
    protected void playRingtone() {

        try {
            // Retrieve ringtone preference
            String ringtoneResource;
            try {
                ringtoneResource = this.getResources().getString(ResourceIds.StringRes.Preference_Ringtone);
                // Falls back to ringing1 when the preference string is empty or its lookup throws.
                if (StringUtils.isNullOrEmpty(ringtoneResource)) {
                    ringtoneResource = "ringing1";
                }
            } catch (final Exception ex) {
                ringtoneResource = "ringing1";
            }

            final Uri defaultRingtoneUri = Uri.parse("android.resource://" + Session.packageName + "/raw/" + ringtoneResource);

            // The static field is assigned before prepare, so if prepare fails the half-built
            // player stays set until stopRinging releases it.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setDataSource(this, defaultRingtoneUri);
            // Synchronous prepare, so start() below runs only on a prepared player.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (final IllegalArgumentException e) {
            Session.logError(TAG, "PlayRingtone Exception", e);
        } catch (final SecurityException e) {
            Session.logError(TAG, "PlayRingtone Exception", e);
        } catch (final IllegalStateException e) {
            Session.logError(TAG, "PlayRingtone Exception", e);
        } catch (final IOException e) {
            Session.logError(TAG, "PlayRingtone Exception", e);
        }
    }

    /**
     * Stops ringing before CallActivity starts, then finishes so Back cannot return to the ringing
     * screen. The static createCallExtra is cleared before the new activity starts.
     */
    public void acceptCall() {
        Session.setCallActive(true);
        Session.callRejected = false;
        final Intent callIntent = new Intent(this, CallActivity.class);

        callIntent.putExtra("PhoneNumber", conferenceNumber);
        callIntent.putExtra("CreateCall", true);
        CallActivity.createCallExtra = false;
        stopRinging();
        this.startActivity(callIntent);
        this.finish();
    }
}
