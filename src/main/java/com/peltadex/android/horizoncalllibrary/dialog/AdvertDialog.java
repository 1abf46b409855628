/*
 * Shows an advert in a dialog while its audio plays, and turns a fully heard advert into a call.
 * The constructor stores the playback params, audio and sensor managers, registers for proximity
 * events and binds the advert, which starts an AdvertPlayer. Static fields hold the latest dialog,
 * its progress views, params and the current player, so each new AdvertDialog replaces what
 * earlier ones set and static methods act on it. The player drives the progress bar and elapsed
 * time and, when playback ends near completion with the dialog still showing, calls
 * startCallScreen. Proximity events switch the screen layout and speakerphone while playing, and
 * dismissing unregisters the listener and restores the speakerphone state captured when the player
 * was built.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.Resources2;
import com.peltadex.android.horizoncalllibrary.layout.AdvertActivity;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.voicemail.PlaybackTaskParams;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdvertDialog extends BaseDialog implements SensorEventListener {

    /**
     * Static, and written from the constructor, so the player and the static methods reach the
     * dialog built most recently.
     */
    protected static AlertDialog advertDialog;
    protected static ProgressBar progressBar;
    protected static TextView playTimeView;
    protected static PlaybackParams params;
    /**
     * startPlayback reads this static without a null check, so it must be set before the first
     * playback; the constructor sets it before bindAdvert starts playing.
     */
    protected static AudioManager audioManager;
    protected Button cancelButton;

    protected TextView sponsorView;
    protected TextView unitsView;
    protected TextView messageView2;
    protected TextView expirationView;
    protected ImageView bannerView;
    protected LinearLayout screenLayout;
    private static SensorManager sensorManager;
    private static Sensor proximitySensor;
    private static final String TAG = AdvertDialog.class.getName();
    /**
     * One leading '+', digit or '#', at least three middle characters, then a trailing digit;
     * "12345" is the shortest match at five characters. Inside the middle class, " -#" is a range
     * from space to '#', and the escaped hyphen after it is a literal '-'.
     */
    protected static String phoneNumberPattern=  "[\\+\\d#]+[\\d() -#\\-]{3,}[\\d]+";
    /**
     * The one current player; startPlayback replaces it only when it is null or no longer playing.
     */
    protected static AdvertPlayer player = null;

    /**
     * Sets the call target before CallActivity starts (the app's call screen for an advert the app
     * showed), then cancels the advert dialog and finishes the activity.
     */
    public static void startCallScreen(Activity activity, int advertId, long date) {
        // Only when placeAppCall returns false does this method set the call target and launch
        // CallActivity itself; the dialog is cancelled and the activity finished either way.
        if (!AdvertActivity.placeAppCall(activity, advertId, date)) {
            AppState.NumberFormatter.setCallTarget(advertId, date);
            Intent intent = new Intent(activity, CallActivity.class);
            intent.putExtra("PhoneNumber", AppState.NumberFormatter.getPhoneNumber());
            intent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
            CallActivity.createCallExtra = true;
            Session.setCallPending(true);
            activity.startActivity(intent);
        }
        // Cancelling fires the cancel listener set in the constructor, which stops playback and
        // unregisters the proximity listener.
        if (advertDialog != null && advertDialog.isShowing())
            advertDialog.cancel();
       if (activity != null && !activity.isFinishing())
           activity.finish();
    }

    public static void playAdvert(Activity activity, PlaybackParams params) {
        startPlayback(activity, params);

    }
    public static void startPlayback(Activity activity, PlaybackParams params){
       try {
           // Prevent any multiple playbacks from being run simultaneously
           if (player == null || !player.isPlaying()) {
               if (activity != null) {
                   boolean speakerOn;
                   // The current speakerphone state is captured in the player so releaseProximity
                   // can put it back after proximity changes have toggled it.
                   speakerOn = audioManager.isSpeakerphoneOn();
                   String path= "";
                   // A source of 0 reads from the media directory and 1 from the temp directory;
                   // any other value leaves the prefix empty, so params.path is used as given.
                   if (params.source == 0) path = StoragePaths.getMediaDir(false);
                   else if (params.source == 1) path = StoragePaths.getTempDir();
                   player = new AdvertPlayer(activity, params.advertId, params.startTime, params.source, params.speakerphone, params.volume, path + params.path,speakerOn);
                   player.Execute(new PlaybackTaskParams[0]);
               }
           }
       } catch (Exception e) {
           Session.logError(TAG, "PlayVoicemail Exception", e);
           AppContext.showError(activity, Strings.playbackError);
       }
    }





    /**
     * BaseDialog's constructor calls the createView override below before this body runs, so the
     * views and dialog exist by the time bindAdvert uses them.
     */
    public AdvertDialog(Activity activity, int advertId, long startTime, int source, boolean speakerphone, int volume, String title, String message, int id, String url, int balance, int used, String bannerPath, String expiryDate) {
        super(activity, title, message);
        // The dialog comes from BaseDialog.createView; assigning through this still writes the
        // static field.
        this.advertDialog = dialog;
        // Overrides the base setCancelable(false), so the back key can cancel the advert.
        this.advertDialog.setCancelable(true);
        final AdvertDialog self = this ;
        // Cancel stops the audio; any dismiss, cancel included, unregisters the proximity listener.
        this.advertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopPlayback();
                if (sensorManager != null) {
                    sensorManager.unregisterListener(self);
                }
            }


        });
        // Replaces BaseDialog's dismiss listener, which is why isShowing is cleared here as well.
        this.advertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
                self.releaseProximity();
            }
        });
        this.audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        this.params = new PlaybackParams(advertId, startTime, source, speakerphone, volume, url);
        this.sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
        }
        // Runs last because it starts playback, which needs the params and audio manager set just
        // above.
        bindAdvert(advertId, startTime, source, speakerphone, volume, title, message, id, url, balance, used, bannerPath, expiryDate);
    }

    /**
     * The lock and the playing flag are static, so they are shared by every AdvertPlayer, not held
     * per instance.
     */
    static protected class AdvertPlayer extends com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer {
        private static Object lock = new Object();

        private static boolean playing = false;
        protected Activity activity;
        protected int advertId;
        protected long startTime;
        protected int progress = 0;
        protected boolean speakerOn = false;
        private boolean started = false;

        @Override
        protected Boolean playInBackground(PlaybackTaskParams... params) {
            synchronized (lock) {
                if (playing) {
                    Session.logDebug(TAG, "Player already started. Exiting.");
                    return false;
                }
                else {
                    Session.logDebug(TAG, "Starting VoicemailPlayer...");
                    playing = true;
                    started = true;
                }
            }
            return super.playInBackground(params);
        }

        @Override
        public void stopPlayback() {
            // Clearing the shared flag lets the next player pass the guard in playInBackground.
            playing = false;
            super.stopPlayback();
        }
        protected void onPlaybackCancelled(Boolean result) {
            stopPlayback();
        }
        protected void updateProgress(Integer... progress) {
            this.progress = progress[0];
            updateProgressView();
        }

        public void updateProgressView() {
            progressBar.setProgress(this.progress);
            playTimeView.setText(getElapsedText());
        }

        protected void onPlaybackFinished(Boolean result) {
            // A player turned away by the guard leaves the running one untouched.
            if (!started) {
                return;
            }
            // super.startTime is the superclass's field, separate from this.startTime, which holds
            // the advert date passed on to startCallScreen.
            long duration = System.currentTimeMillis() - super.startTime;
            // Count the advert as heard once it is nearly finished or has run its full length,
            // unless its dialog was cancelled
            if ((this.progress >= 90 || duration > durationSeconds * 1000) && advertDialog.isShowing()) {
                startCallScreen(activity, advertId, this.startTime);
            }
            // Resetting the shared flag and progress lets the next player start and returns the
            // views to "00:00".
            playing = false;
            progress = 0;
            resetProgressView();
        }

        public void resetProgressView(){
            progressBar.setProgress(this.progress);
            playTimeView.setText("00:00");
        }

        /**
         * Minutes and seconds of time since super.startTime: 75,000 ms gives "01:15", and minutes
         * wrap at 60, so 3,600,000 ms gives "00:00".
         */
        protected String getElapsedText(){
            long duration = System.currentTimeMillis() - super.startTime;
            int seconds = (int) (duration / 1000) % 60 ;
            int minutes = (int) ((duration / (60*1000)) % 60);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%02d",minutes));
            sb.append(":");
            sb.append(String.format("%02d",seconds));
            return sb.toString();
        }
        public AdvertPlayer(Activity activity, int advertId, long startTime, int source, boolean speakerphone, int volume, String path, boolean speakerOn) {
            super(advertId, source, speakerphone, volume, path);
            this.activity = activity;
            this.advertId = advertId;
            this.startTime = startTime;
            this.speakerOn = speakerOn;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return playInBackground((PlaybackTaskParams[]) params);
        }

        @Override
        protected void onCancelled(Object result) {
            onPlaybackCancelled((Boolean) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPlaybackFinished((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }

    /**
     * path holds the url given to the constructor; startPlayback prefixes it with the directory
     * chosen by source.
     */
    protected class PlaybackParams {
        public int advertId;
        public  long startTime;
        public int source;
        public boolean speakerphone;
        public int volume;
        public String path;
        public PlaybackParams(int id, long startTime, int source, boolean speakerphone, int volume, String path) {
            this.advertId = id;
            this.startTime = startTime;
            this.source = source;
            this.speakerphone = speakerphone;
            this.volume = volume;
            this.path = path;
        }
    }

    /**
     * Cancelling after stopping playback also fires the cancel and dismiss listeners, which
     * unregister the proximity listener.
     */
    public void closeAdvert() {
        stopPlayback();
        dialog.cancel();
    }

    protected static void stopPlayback() {
        if (player != null && player.isPlaying()) {
            player.stopPlayback();
        }
    }

    /**
     * The speakerphone is restored from the player's captured state; with no player it is left as
     * it is.
     */
    private void releaseProximity() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (player != null && audioManager != null) {
            audioManager.setSpeakerphoneOn(player.speakerOn);
        }
    }

    protected void bindAdvert(int advertId, long startTime, int source, boolean speakerphone, int volume, String title, String message, int id, String url, int balance, int used, String bannerPath, String expiryDate) {
        titleView.setVisibility(View.GONE);
        File banner = new File(bannerPath);
        // A missing banner file leaves the image view unchanged.
        if (banner.exists()) {

            Bitmap bitmap = BitmapFactory.decodeFile(banner.getAbsolutePath());
            bannerView.setImageBitmap(bitmap);
        }
        messageView2.setText(message);
        // Only the text before the first space is shown; a string with no space is shown whole.
        String[] split = expiryDate.split(" ");
        String expiry = split[0];
        expirationView.setText(expiry);
        confirmButton.setVisibility(View.GONE);
        final SpannableStringBuilder sb = new SpannableStringBuilder(message);
        Pattern patt = Pattern.compile(phoneNumberPattern);
        Matcher matcher = patt.matcher(message);
        // Make each phone number in the message clickable to start a call
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int flags = sb.getSpanFlags(matcher);
            final String phoneNumber = message.substring(start, end);
            // Each span captures its own matched substring; tapping it starts CallActivity with
            // CreateCall set and marks a call pending.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(widget.getContext(), CallActivity.class);
                    intent.putExtra("PhoneNumber", phoneNumber);
                    intent.putExtra("CreateCall", true);
                    Session.setCallPending(true);
                    activityRef.get().startActivity(intent);
                }
            };
            sb.setSpan(clickableSpan, start, end, flags);

        }
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the numbers
        // are shown but do nothing.
        messageView2.setMovementMethod(LinkMovementMethod.getInstance());
        // Set before the spanned text is applied below, since TextView applies the auto-link mask
        // when its text is set.
        messageView2.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        // Both values are in hundredths: used 250 and balance 1000 give "2.5/10.0".
        String units = new StringBuilder().append( used / (float)100).append("/").append( balance / (float)100).toString();
        messageView2.setText(sb);
        unitsView.setText(units);
        bannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Playback starts as soon as the advert is bound; startPlayback does nothing if a player
        // is still playing.
        playAdvert(activityRef.get(), params);

    }

    @Override
    protected int getLayoutId() {
        return Resources2.LayoutRes.abbey_dialog_play_advert;
    }

    @Override
    protected View createView() {
        View view = super.createView();
        if (view != null) {
            sponsorView = view.findViewById(Resources2.IdRes.textViewSponsor);
            unitsView = view.findViewById(Resources2.IdRes.textViewUnitsValue);
            messageView2 = view.findViewById(Resources2.IdRes.textViewMessage);
            expirationView = view.findViewById(Resources2.IdRes.textViewExpirationDate);
            playTimeView = view.findViewById(Resources2.IdRes.textViewPlayTime);
            bannerView = view.findViewById(Resources2.IdRes.imageViewBanner);
            progressBar = view.findViewById(Resources2.IdRes.progressBarPlayback);
            screenLayout = view.findViewById(Resources2.IdRes.linearLayoutScreen);
            // Progress is a percentage, matching the 90 threshold in onPlaybackFinished.
            progressBar.setMax(100);

            cancelButton = view.findViewById(Resources2.IdRes.buttonCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeAdvert();
                }
            });
            // Returning false lets the dialog's own back handling continue after closeAdvert; the
            // listener sees both key down and key up events.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        closeAdvert();
                    }
                    return false;
                }
            });
        }
        return view;
    }
    @Override
    public boolean dismissDialog(){
        startPlayback(activityRef.get(), params);
        return true;
    }
    /**
     * True takes the window out of fullscreen, shows the layout and turns the speakerphone on;
     * false does the reverse.
     */
    public void applyProximityState(boolean proximity) {

        if (proximity) {
            activityRef.get().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activityRef.get().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                screenLayout.setVisibility(View.VISIBLE);
                audioManager.setSpeakerphoneOn(true);
                if (player != null && player.isPlaying()) {
                }
        } else {
            activityRef.get().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activityRef.get().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                  screenLayout.setVisibility(View.INVISIBLE);
                audioManager.setSpeakerphoneOn(false);
                if (player != null && player.isPlaying()) {
                }
        }

    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            Activity host = activityRef.get();
            // With the host activity gone, the listener unregisters itself and applies nothing.
            if (host == null || host.isFinishing()) {
                releaseProximity();
                return;
            }

            boolean isPlaying = (player != null && player.isPlaying());

            // On this device the layout is always kept visible, whatever the sensor reads.
            if (DeviceQuirks.isSghM919Device())
            {
                applyProximityState(true);
            }

            else {

                if (isPlaying == false) {
                    applyProximityState(true);
                } else {


                    // While playing, a reading of 0 hides the layout and turns the speakerphone
                    // off; any other reading shows it and turns it on.
                    if (event.values[0] == 0) {
                        applyProximityState(false);
                    } else {
                        applyProximityState(true);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure here is logged, not propagated to the sensor framework.
            Session.logError(TAG, "Proximity Sensor Error.", e);
        }

    }


}
