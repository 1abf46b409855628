/*
 * Runs the in-call screen: it shows the number or contact, charges or data used, status and
 * duration, and holds the keypad, mute, loudspeaker, recording, transfer, mid-call security,
 * quality, conference and video controls. Nearly all state is static, so the running call and
 * other threads can change views bound in onCreate by posting to the static main-looper handlers.
 * onResume builds the sound pool, reads the intent extras and then starts an outgoing call or
 * accepts an incoming one. onPause and onDestroy release the sounds, the sensor and the camera.
 * For video, the preview callback passes frames at most every 100 ms to frameHandler, which cuts
 * each into a grid of JPEG tiles, queues them on the current call and shows a round preview, while
 * proximity readings hide the controls and drop the camera.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.peltadex.android.horizoncalllibrary.CallerRole;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.BoolRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.ColorRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.DrawableRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.RawRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.RegistrationClient;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.network.TransmutationOptions;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.protocol.CodecQuality;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.tasks.KeyRequest;
import com.peltadex.android.horizoncalllibrary.tasks.Rejoiner;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own proximity listener: onResume registers it and onPause unregisters it.
 * Its static view fields are rebound by every onCreate, so the static helpers act on the latest
 * instance's layout and must not run before onCreate has set them.
 */
public class CallActivity extends StatisticsActivity implements
        SensorEventListener {
    protected static LinearLayout linearLayoutLoudspeaker;
    protected static LinearLayout linearLayoutMidCallSecurity;
    protected static LinearLayout linearLayoutTransferCall;
    protected static LinearLayout linearLayoutMute;
    protected static LinearLayout linearLayoutRecord;
    protected static LinearLayout linearLayoutShowDialpad;
    protected static LinearLayout linearLayoutJoinConference;
    public static String onHoldText;
    public static String callEndedText;
    public static String secureCallText;
    protected static int secureCallColor;
    public static String busyErrorText;
    public static String audioErrorText;
    protected static Bitmap contactBitmap;
    protected static TextView numberTextView;
    protected static ImageView contactImageView;
    protected static ImageView contactBackgroundImageView;
    protected static CallActivityHdSurfaceView hdSurfaceView;
    protected static ImageView secureCallImageView;
    protected static TextView chargesTextView;
    protected static TextView chargeTypeTextView;
    protected static TextView durationTextView;
    protected static TextView unitsLabelTextView;
    protected static TextView unitsTextView;
    protected static TextView statusTextView;
    protected static TextView dialpadNumberTextView;
    static Activity activity;
    protected static int preRingtoneSoundId;
    protected static int cameraShutterSoundId;
    public static boolean createCallExtra;
    public static Rejoiner currentCall;
    protected static TextView secureCallTextView;
    protected static RelativeLayout offnetPromptLayout;
    protected static Button offnetRejectButton;
    protected static Button offnetAcceptButton;
    protected static SoundPool soundPool;
    protected static int busyToneSoundId;
    protected static int busyToneStreamId;
    protected static Animation showKeypadAnimation;
    protected static Animation hideKeypadAnimation;

    /**
     * Null means no camera is held; every read or replacement of it in this class happens under
     * cameraLock.
     */
    private static volatile Camera camera;
    private static SensorManager sensorManager;
    private static Sensor proximitySensor;
    private static String callingText;
    private static String unitsCallText;
    private static String dataText;
    private static String inCallBundleText;
    private static String inCallMinutesText;
    private static String chargesText;
    private static String freeText;
    private static String localText;
    private static String onNetText;
    private static String offNetText;
    private static String conferenceText;
    private static String outOfCreditText;

    private static InterstitialAd interstitialAd;
    protected static WeakReference<CallActivity> activityRef;
    public static Chronometer chronometer;
    protected static LinearLayout frameLayoutManager;
    protected static LinearLayout keypadLayout;
    protected static Button setQualityButton;
    protected static Button showDialpadButton;
    protected static Button loudspeakerButton;
    protected static Button midCallSecurityButton;
    protected static Button transferCallButton;
    protected static Button muteButton;
    protected static Button recordButton;
    protected static Button clientJoinConferenceButton;
    protected static Button videoCallButton;
    protected static Button quickPicButton;
    protected static ImageView previewImageView;
    protected static SurfaceView previewSurfaceView;
    protected static LinearLayout increasePacketLossLayout;
    protected static LinearLayout decreasePacketLossLayout;
    protected static LinearLayout packetLossLayout;
    protected static TextView packetLossTextView;
    protected static LinearLayout qualityLayout;
    private final static String activityType = "Y";
    static { StatisticsActivity.activityType = activityType; } // the type the statistics base checks and records
    /**
     * Shared by frameHandler, surfaceChanged, openCameraPreview and releaseCamera, so frame work
     * and camera release or replacement do not overlap.
     */
    private static final Object cameraLock = new Object();
    private static final String logTag = CallActivity.class.getName();
    /**
     * Sizes and JPEG quality for outgoing video. updateQualityIcon and the apply*Quality helpers
     * replace it while frames read it, hence volatile.
     */
    public static volatile QualityProfile videoQualitySettings = QualityProfile.getCurrent();

    /**
     * Set by InCallQuickPic when the user takes the picture; the next frame frameHandler handles
     * is sent as a still, and then the flag is cleared.
     */
    private static boolean captureRequested = false;
    /**
     * True while no quick-pic preview is open. InCallQuickPic, VideoCall and frameHandler flip it,
     * and onSensorChanged reopens the camera while it is false.
     */
    private static boolean quickPicReady = true;
    /**
     * Mirrors the DropNPacket setting; the packet-loss buttons step it through 0, 1, 2, 4, 5, 10
     * and 20.
     */
    protected static int packetLossPercent = 0;
    protected static int soundLoadPriority = 1;
    protected static final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    protected static final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    protected static boolean callStarted = false;
    protected static boolean callConnected = false;
    /**
     * Passed to each new call's TransmutationOptions; onResume sets it back to true unless the
     * intent says otherwise.
     */
    public static boolean allowTransmutation = true;

    /**
     * Set when the user leaves the screen on purpose (back key, exit button), so onPause does not
     * mark the call as pending; onResume clears it.
     */
    protected static boolean leavingCall = false;
    /**
     * Once endOffnetCall sets it, showCallStatus and showNumberIfIdle ignore updates; startCall
     * clears it for the next call.
     */
    protected static boolean callEnded = false;

    /**
     * The static handlers run on the main looper, so the call code and background threads change
     * views by posting a message; each one needs the views bound in onCreate.
     */
    public static final Handler videoStartHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // These start hidden in onCreate and are revealed only through showVideoButton.
            videoCallButton.setVisibility(View.VISIBLE);
            quickPicButton.setVisibility(View.VISIBLE);
            previewImageView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides the video surface in favour of the contact picture and sets videoSurfaceVisible to
     * true, which lets showVideoSurface post a show again.
     */
    public static final Handler videoSurfaceHideHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            hdSurfaceView.setVisibility(View.GONE);
            contactImageView.setVisibility(View.VISIBLE);
            videoSurfaceVisible = true;
        }
    };

    /**
     * The reverse step: clearing videoSurfaceVisible means repeated showVideoSurface calls post
     * nothing until the hide handler has run.
     */
    public static final Handler videoSurfaceShowHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            hdSurfaceView.setVisibility(View.VISIBLE);
            contactImageView.setVisibility(View.GONE);
            videoSurfaceVisible = false;
        }
    };

    /**
     * Only posted by updateSecureIndicator when a call exists, which the unguarded isSecureCall
     * call on the next line needs.
     */
    public static final Handler secureIndicatorHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (currentCall.isSecureCall()) {
                midCallSecurityButton.setBackgroundResource(DrawableRes.in_call_secure_on);
            } else {
                midCallSecurityButton.setBackgroundResource(DrawableRes.in_call_secure_off);
            }
            setSecureCallVisible(currentCall != null ? currentCall.isSecureCall() : false);
        }
    };

    /**
     * Shows the transfer control only for a VoIP remote (see isVoipCall) when the setting allows
     * transfer; onResume posts it while in a call.
     */
    public static final Handler transferButtonHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isVoipCall() && Settings2.getBoolean(SettingKey.AllowCallTransfer)) {
                linearLayoutTransferCall.setVisibility(View.VISIBLE);
            } else {
                linearLayoutTransferCall.setVisibility(View.GONE);
            }
        }
    };

    public static final Handler midCallSecurityHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Hides mid-call security when the remote id holds E or T, one digit and a dash
            // anywhere, e.g. "xT4-y" matches; otherwise the setting alone decides.
            if (Settings2.getBoolean(SettingKey.AllowMidCallSecurity)
                    && !AppState.NumberFormatter.getRemoteId().matches(".*(E|T)[0-9]{1}-.*")) {
                linearLayoutMidCallSecurity.setVisibility(View.VISIBLE);
            } else {
                linearLayoutMidCallSecurity.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Hides the video controls; posted when the off-net prompt opens and when endOffnetCall ends
     * the call.
     */
    public static final Handler offnetPromptHideHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            videoCallButton.setVisibility(View.GONE);
            quickPicButton.setVisibility(View.GONE);
            previewImageView.setVisibility(View.GONE);
        }
    };

    /**
     * The handler is static, so these fields live for the whole process: lastBitmap is the
     * previous decoded frame kept for reuse, and the counters keep growing across calls.
     */
    public static final Handler frameHandler = new Handler(
            Looper.getMainLooper()) {
        private Bitmap lastBitmap;
        private int bufferCount = 0;
        private int totalBytes = 0;
        private float averageBytes = 0;
        private boolean useParameters = true;

        @Override
        public void handleMessage(Message msg) {
            synchronized (cameraLock) {
                // cameraReleased is checked as well, since a frame posted just before
                // releaseCamera can still arrive after it.
                if (camera != null && !cameraReleased) {
                    ByteBuffer buffer = (ByteBuffer) msg.obj;
                    byte[] bytes = buffer.array();
                    // Fallback frame size if the preview size cannot be read; both sides take the
                    // same value, so the fallback frame is square.
                    int width = videoQualitySettings.getMaxPercent();
                    int height = videoQualitySettings.getMaxPercent();

                    try {
                        // Take the frame size from the camera preview while the camera allows it.
                        if (useParameters) {
                            // The real preview size is used because the square size asked for in
                            // openCameraPreview may have been refused.
                            Camera.Parameters parameters = camera.getParameters();
                            width = parameters.getPreviewSize().width;
                            height = parameters.getPreviewSize().height;
                        }
                    } catch (RuntimeException importantToCatch) {
                        // After one failure the parameters are not asked for again for the life of
                        // this handler, and the fallback size is used from then on.
                        useParameters = false;
                        Session.logError(logTag, "Exception while getting parameters from camera.", importantToCatch);
                    }

                    // The bytes are NV21, the format openCameraPreview requests; they are
                    // compressed to one JPEG first so BitmapFactory can decode them.
                    YuvImage yuv = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuv.compressToJpeg(new Rect(0, 0, width, height), videoQualitySettings.getQuality().getSeconds(), out);
                    byte[] imageBytes = out.toByteArray();

                    Bitmap orig;
                    // From API 19 the decode writes into the previous frame's bitmap through
                    // inBitmap, saving an allocation per frame; reuse needs the mutable flag.
                    if (lastBitmap != null && Build.VERSION.SDK_INT >= 19) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inBitmap = lastBitmap;
                        options.inMutable = true;
                        options.inSampleSize = 1;
                        lastBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                        orig = lastBitmap;
                    } else {
                        lastBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        orig = lastBitmap;
                    }

                    // A failed decode only shows a toast; the frame is dropped and nothing is
                    // queued.
                    if (orig == null) {
                        Toast.makeText(activityRef.get(), "Captured image is empty", Toast.LENGTH_LONG).show();
                    } else {
                        // LOW quality sends a scaled, rotated grayscale square, other levels a
                        // scaled, rotated colour one. The side is factor*interval, e.g. factor 3
                        // and interval 80 give 240 px, which the tiles below cover exactly.
                        if (videoQualitySettings.getQuality() == QualityLevel.LOW) {
                            orig = rotateAndGrayscale(orig, videoQualitySettings.getFactor() * videoQualitySettings.getInterval(), videoQualitySettings.getFactor() * videoQualitySettings.getInterval(), videoQualitySettings.getQuality().getSeconds());
                        } else {
                            orig = scaleBitmapForPreview(orig, videoQualitySettings.getFactor() * videoQualitySettings.getInterval());
                        }

                        // Split the frame into factor x factor JPEG tiles, each prefixed with its x and y index.
                        ByteBuffer[][] byteBuffers = new ByteBuffer[videoQualitySettings.getFactor()][videoQualitySettings.getFactor()];
                        long startTime = new Date().getTime();
                        // Tile (x, y) starts at x*interval, y*interval. Its buffer holds one byte
                        // for x, one for y, then the JPEG bytes, so a 1000-byte tile makes a
                        // 1002-byte buffer whose position is left at its end.
                        for (int x = 0; x < videoQualitySettings.getFactor(); x++) {
                            for (int y = 0; y < videoQualitySettings.getFactor(); y++) {
                                // createBitmap throws if a tile runs past the image, so the scaled
                                // side must equal factor*interval, which the scaling above
                                // produces.
                                Bitmap piece = Bitmap.createBitmap(orig, x * videoQualitySettings.getInterval(), y * videoQualitySettings.getInterval(), videoQualitySettings.getInterval(), videoQualitySettings.getInterval());
                                ByteArrayOutputStream pieceStream = new ByteArrayOutputStream();
                                piece.compress(Bitmap.CompressFormat.JPEG, videoQualitySettings.getQuality().getSeconds(), pieceStream);
                                byte[] pieceBytes = pieceStream.toByteArray();
                                ByteBuffer sendBuffer = ByteBuffer.wrap(pieceBytes);
                                ByteBuffer outBuffer = ByteBuffer.allocate(pieceBytes.length + 2).put((byte) x).put((byte) y).put(sendBuffer);
                                byteBuffers[x][y] = outBuffer;
                                bufferCount = bufferCount + 1;
                                totalBytes = totalBytes + pieceBytes.length + 2;
                                // Integer division happens before the float store, e.g. 2005 bytes
                                // over 2 buffers gives 1002.0.
                                averageBytes = totalBytes / bufferCount;
                                piece.recycle();
                            }
                        }
                        // While a picture is being taken the preview keeps its cleared image
                        // rather than this frame.
                        if (!captureRequested) {
                            previewImageView.setImageBitmap(orig);
                        }

                        // Tiles go out only while video is on or a picture was asked for;
                        // otherwise the frame only feeds the local preview.
                        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>(videoQualitySettings.getSquared());
                        for (int x = 0; x < videoQualitySettings.getFactor(); x++) {
                            for (int y = 0; y < videoQualitySettings.getFactor(); y++) {
                                if (captureRequested || Session.videoActive) {
                                    buffers.add(byteBuffers[x][y]);
                                }
                            }
                        }

                        long preparationTime = new Date().getTime() - startTime;
                        // A video frame is queued once; a picture's tiles also go to sendPicture
                        // below.
                        if (buffers.size() > 0 && captureRequested) {
                            // A captured picture is sent three times.
                            currentCall.queueOutgoingFrames(buffers);
                            currentCall.queueOutgoingFrames(buffers);
                            currentCall.queueOutgoingFrames(buffers);
                        } else if (buffers.size() > 0) {
                            currentCall.queueOutgoingFrames(buffers);
                        }

                        // Ends the quick pic: the call gets the picture, the shutter sounds, the
                        // flags return to the ready state, the camera is released and the aperture
                        // icon and default avatar come back. releaseCamera takes cameraLock again,
                        // which works because Java monitors are reentrant.
                        if (captureRequested) {
                            showVideoSurface();
                            currentCall.sendPicture(buffers);
                            playCameraShutter();
                            captureRequested = false;
                            quickPicReady = true;
                            // activityRef must still hold the activity at this point.
                            activityRef.get().releaseCamera();
                            quickPicButton.setBackgroundResource(DrawableRes.in_call_aperture);
                            activityRef.get().clearPreviewHandler.sendMessage(Message.obtain());
                            previewImageView.setBackgroundResource(DrawableRes.default_avatar);
                            orig.recycle();
                        } else {
                            // The preview gets a rounded version; orig here is the scaled or
                            // grayscale bitmap, not the decoded lastBitmap, so recycling it leaves
                            // the reuse buffer intact.
                            previewImageView.setImageBitmap(Session.toRoundBitmap(orig));
                            orig.recycle();
                        }
                    }
                }
            }
        }
    };

    /**
     * Set by releaseCamera and cleared when a camera is opened or the activity is created; the
     * preview callback and frameHandler drop frames while it is set.
     */
    private static boolean cameraReleased = false;
    /**
     * Lets showVideoButton reveal the video controls once; onDestroy and rejectOffnetCall reset
     * it.
     */
    private static boolean videoStartAllowed = true;
    private static boolean videoSurfaceVisible = true;

    public static final Handler unitsUpdateHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            unitsTextView.setText(text);
        }
    };

    public static final Handler numberUpdateHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            numberTextView.setText(text);
        }
    };

    /**
     * The message text is not used; the handler only moves refreshCallInfo onto the main thread.
     */
    public static final Handler refreshHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            refreshCallInfo();
        }
    };

    public static final Handler statusUpdateHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            statusTextView.setText(text);
        }
    };

    public static final Handler durationClearHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            durationTextView.setText("");
        }
    };

    /**
     * Shows the charges label and starts the chronometer, which stays null until updateCallDisplay
     * has looked it up.
     */
    public static final Handler chronometerStartHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            chargesTextView.setText(chargesText);
            chargesTextView.setVisibility(View.VISIBLE);
            if (chronometer != null) {
                chronometer.start();
                chronometer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * msg.obj must be a Boolean. True reveals the dial pad control, recording (if enabled and the
     * call is not secure) and joining a conference (if allowed); false hides all three.
     */
    public static final Handler connectedViewHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if ((Boolean) msg.obj) {
                showLayout(linearLayoutShowDialpad);
                if (Settings2.getBoolean(SettingKey.RecordingEnabled) && !currentCall.isSecureCall()) {
                    showLayout(linearLayoutRecord);
                }
                if (Settings2.getBoolean(SettingKey.AllowClientJoinConference)) {
                    showLayout(linearLayoutJoinConference);
                }
            } else {
                hideLayout(linearLayoutShowDialpad);
                hideLayout(linearLayoutRecord);
                hideLayout(linearLayoutJoinConference);
            }
        }
    };

    private final ConcurrentLinkedQueue<ByteBuffer> pendingFrames = new ConcurrentLinkedQueue<ByteBuffer>();
    private volatile boolean previewRunning = true;
    /**
     * Frames are copied into a fresh array before posting, so frameHandler owns its own bytes;
     * nothing is passed on while cameraReleased is set, and any failure is only logged.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        private long lastSentMs = new Date().getTime();
        private final boolean allowVideo = Settings2.getBoolean(SettingKey.AllowVideoCalls);
        private int frameCount = 0; // skips the first frame

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (frameCount == 0) {
                frameCount++;
            } else if (!cameraReleased) {
                frameCount++;
                try {
                    // Example: frames 60, 120 and 190 ms after the last send; only 120 passes, and
                    // 190 is then measured from 120, so it waits as well.
                    long now = new Date().getTime();
                    // Pass on at most one frame per 100 ms.
                    if (now - lastSentMs > 100) {
                        byte[] bytes = new byte[data.length];
                        System.arraycopy(data, 0, bytes, 0, data.length);
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        Message msg = Message.obtain();
                        msg.obj = buffer;
                        frameHandler.sendMessage(msg);

                        lastSentMs = now;
                    }
                } catch (Exception e) {
                    Session.logError(logTag, "Exception onPreviewFrame: ", e);
                }
            }
        }
    };
    /**
     * Resets the preview to the default avatar; setting resource 0 first clears whatever image was
     * shown.
     */
    public final Handler clearPreviewHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            previewImageView.setImageResource(0);
            previewImageView.setImageResource(DrawableRes.default_avatar);

        }
    };

    /**
     * Routes the volume keys to the voice-call stream, then lets Session apply its call audio; the
     * manager is fetched lazily, as in onCreate.
     */
    private void initAudioMode() {
        if (Session.audioManager == null) // if there are no audio manager than retrieve it
        {
            Session.audioManager = (AudioManager) Session.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        Session.applyCallAudio(Session.audioManager);
    }

    /**
     * Facing used by the last open; onSensorChanged reopens it, InCallQuickPic swaps it, and the
     * bitmap rotation reads it (270 degrees front, 90 back).
     */
    private static volatile int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Sound ids from the pool built in onResume and played by playSoundId; loadedStreamIdAux is
     * the delete-key sound.
     */
    protected int loadedStreamIdAux;
    protected int dtmf0SoundId;
    protected int dtmf1SoundId;
    protected int dtmf2SoundId;
    protected int dtmf3SoundId;
    protected int dtmf4SoundId;
    protected int dtmf5SoundId;
    protected int dtmf6SoundId;
    protected int dtmf7SoundId;
    protected int dtmf8SoundId;
    protected int dtmf9SoundId;
    protected int dtmfStarSoundId;
    protected int dtmfHashSoundId;
    protected int voiceQualitySoundId;
    protected int toggleSoundId;
    protected boolean isTransfer = false;
    /**
     * Both come from the intent's transfer extras in onResume and are passed to the accepted call.
     */
    protected CallerRole callRole = CallerRole.Callee;

    /**
     * Added once per activity by openCameraPreview. When the preview surface changes it hooks
     * previewCallback onto the current camera and starts the preview, so frames flow only once the
     * surface is ready.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            synchronized (cameraLock) {
                try {
                    Camera camera = CallActivity.camera;
                    if (camera != null) {
                        camera.setPreviewCallback(previewCallback);
                        camera.startPreview();
                    }
                } catch (Exception e) {
                    Session.logError(logTag, "Exception updateing camera in previewSurface. ", e);
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

    };

    /**
     * Runs the delayed camera opens queued by openCameraPreview; onPause removes pending ones so
     * no camera opens after the pause.
     */
    private final Handler cameraHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Integer cameraId = (Integer) msg.obj;
            startCameraPreview(cameraId.intValue(), previewCallback);
        }
    };
    /**
     * Keeps the surface callback from being added to the holder more than once.
     */
    private boolean surfaceCallbackPending = true;

    /**
     * Uses its arguments as call details: phone number "00" plus totalBytesSent, call id
     * totalBytesReceived, participant "+" plus totalBytesSent; e.g. 4412 gives "004412" and
     * "+4412". It then starts a call on the UI thread of AppContext.currentActivity, if one is
     * set.
     */
    public static void reportCallStats(long totalBytesSent,
                                       long totalBytesReceived, float meanOpinionScore) {
        AppState.NumberFormatter.setPhoneNumber("00" + totalBytesSent);
        AppState.NumberFormatter.setCallId(totalBytesReceived);
        ConferenceSupport.addParticipant("+" + totalBytesSent);
        if (AppContext.currentActivity != null) {
            AppContext.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startCall(false, false);
                }
            });
        }
    }

    /** Dials into the conference made for the call, as the given account. */
    public static void startConferenceCall(long conferenceId, long accountId, long pin) {
        // Example: conference 77 sets "0077" as phone number and "+77" as conference number; the
        // call starts on the UI thread, and nothing starts when no activity is current.
        Session.logDebug(logTag, "Account " + accountId + " joins conference " + conferenceId);
        AppState.NumberFormatter.setPhoneNumber("00" + conferenceId);
        ConferenceSupport.setConferenceNumber("+" + conferenceId);
        if (AppContext.currentActivity != null) {
            AppContext.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startCall(false, false);
                }
            });
        }
    }

    /**
     * hideLayout and showLayout pair a visibility change with the keypad animations loaded in
     * onCreate, so they need onCreate to have run.
     */
    protected static void hideLayout(LinearLayout layout) {
        layout.setAnimation(CallActivity.hideKeypadAnimation);
        layout.setVisibility(View.GONE);
    }

    protected static void showLayout(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        layout.setAnimation(CallActivity.showKeypadAnimation);
    }

    /**
     * Works on the views directly, so it belongs on the main thread, and does nothing after
     * callEnded. When not counting, a busy status loops the busy tone and any other status plays
     * it once, each with playBusyTone's 20 s close.
     */
    public static void showCallStatus(String status, boolean counting) {
        if (callEnded) return;

        statusTextView.setText(status);
        numberTextView.setText(status);
        CallActivity.durationTextView.setText("");

        if (!counting) {
            if (status.equals(busyErrorText)) {
                playBusyTone(true);
            } else {
                playBusyTone(false);
            }
        }

        hideLayout(CallActivity.linearLayoutShowDialpad);
        hideLayout(CallActivity.linearLayoutRecord);
        hideLayout(CallActivity.linearLayoutJoinConference);
    }

    /**
     * Showing starts the alternating fade between the secure text and the charge type wired in
     * onCreate, and hides recording; hiding cancels both animations and brings recording back only
     * if it is enabled.
     */
    public static void setSecureCallVisible(boolean visible) {
        if (visible) {
            CallActivity.secureCallImageView.setVisibility(View.VISIBLE);
            CallActivity.secureCallTextView.setVisibility(View.VISIBLE);
            CallActivity.chargeTypeTextView.setVisibility(View.VISIBLE);
            CallActivity.secureCallTextView
                    .setAnimation(CallActivity.fadeInAnimation);
            CallActivity.chargeTypeTextView
                    .setAnimation(CallActivity.fadeOutAnimation);

            CallActivity.linearLayoutRecord
                    .setVisibility(View.GONE);
        } else {
            CallActivity.secureCallImageView.setVisibility(View.GONE);
            CallActivity.secureCallTextView.setVisibility(View.GONE);
            CallActivity.chargeTypeTextView.setVisibility(View.VISIBLE);

            CallActivity.secureCallTextView.animate().cancel();
            CallActivity.secureCallTextView.clearAnimation();
            CallActivity.chargeTypeTextView.animate().cancel();
            CallActivity.chargeTypeTextView.clearAnimation();

            if (Settings2.getBoolean(SettingKey.RecordingEnabled)) {
                CallActivity.linearLayoutRecord
                        .setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counting swaps the status text for the chronometer. Otherwise the status is shown and
     * updated, except that STATUS_SECONDARY never replaces a status that reads STATUS_PRIMARY.
     */
    public static void setStatusOrDuration(boolean counting, String text) {
        if (CallActivity.statusTextView != null) {
            if (counting) {
                if (chronometer != null) {
                    chronometer.setVisibility(View.VISIBLE);
                }

                CallActivity.statusTextView.setVisibility(View.GONE);
            } else {
                if (chronometer != null) {
                    chronometer.setVisibility(View.GONE);
                }

                CallActivity.statusTextView.setVisibility(View.VISIBLE);
                if (!CallActivity.statusTextView.getText().equals(Strings.STATUS_PRIMARY)
                        || !text.equals(Strings.STATUS_SECONDARY)) {
                    CallActivity.statusTextView.setText(text);
                }
            }
        }
    }


    /**
     * State 3 is the state showCallFailed and the out-of-credit path set; from it the back key
     * ends the call and closes the screen. leavingCall keeps onPause from flagging the call as
     * pending.
     */
    @Override
    public void onBackPressed() {
        CallActivity.leavingCall = true;
        if (currentCall != null && currentCall.getCallState() == 3) {
            currentCall.EndCall(false);
            finish();
        }

        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.call);

        // The static references point at this instance; a later onCreate replaces them.
        activity = this;
        videoSurfaceVisible = true;

        CallActivity.activityRef = new WeakReference<CallActivity>(this);

        CallActivity.quickPicReady = true;
        cameraReleased = false;

        if (Session.audioManager == null) // if there are no audio manager then retrieve it
        {
            Session.audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        // MODE_IN_COMMUNICATION exists from API 11; older systems get MODE_IN_CALL.
        if (Build.VERSION.SDK_INT >= 11) {
            Session.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            Session.audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        Session.audioManager.setMicrophoneMute(false);
        // A refused focus request is only logged; the call goes on.
        if (Session.audioManager.requestAudioFocus(Session.audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Session.logDebug(logTag, "Failed to get audio focus.");
        }

        CallActivity.showKeypadAnimation = AnimationUtils.loadAnimation(this, AnimRes.show_keypad_button);
        CallActivity.hideKeypadAnimation = AnimationUtils.loadAnimation(
                this, AnimRes.hide_keypad_button);

        // The two fades restart each other so the charge type and the secure call text alternate.
        CallActivity.fadeInAnimation.setDuration(1000);
        // Each fade waits 500 ms and runs for 1 s, so one swap of the two texts takes 1.5 s.
        CallActivity.fadeInAnimation.setStartOffset(500);
        // The two listeners keep the loop going until setSecureCallVisible(false) cancels both
        // animations.
        CallActivity.fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                CallActivity.chargeTypeTextView.startAnimation(CallActivity.fadeOutAnimation);
                CallActivity.secureCallTextView.startAnimation(CallActivity.fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        CallActivity.fadeOutAnimation.setDuration(1000);
        CallActivity.fadeOutAnimation.setStartOffset(500);
        CallActivity.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                CallActivity.chargeTypeTextView.startAnimation(CallActivity.fadeInAnimation);
                CallActivity.secureCallTextView.startAnimation(CallActivity.fadeOutAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        Button key1 = (Button) findViewById(IdRes.button1);
        Button key2 = (Button) findViewById(IdRes.button2);
        Button key3 = (Button) findViewById(IdRes.button3);
        Button key4 = (Button) findViewById(IdRes.button4);
        Button key5 = (Button) findViewById(IdRes.button5);
        Button key6 = (Button) findViewById(IdRes.button6);
        Button key7 = (Button) findViewById(IdRes.button7);
        Button key8 = (Button) findViewById(IdRes.button8);
        Button key9 = (Button) findViewById(IdRes.button9);
        Button key10 = (Button) findViewById(IdRes.buttonAsterisk);
        Button key0 = (Button) findViewById(IdRes.button0);
        Button key11 = (Button) findViewById(IdRes.buttonHash);
        Button buttonCloseDialpad = (Button) findViewById(IdRes.buttonCloseDialpad);
        Button buttonErase = (Button) findViewById(IdRes.buttonErase);
        Button buttonExitCall = (Button) findViewById(IdRes.buttonExitCall);

        // Each digit key plays its DTMF sound locally, then appendDigit sends the tone when in a
        // call and adds the character to the dial pad display.
        key1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf1SoundId);
                appendDigit('1');
            }
        });

        key2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf2SoundId);
                appendDigit('2');
            }
        });

        key3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf3SoundId);
                appendDigit('3');
            }
        });

        key4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf4SoundId);
                appendDigit('4');
            }
        });

        key5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf5SoundId);
                appendDigit('5');
            }
        });

        key6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf6SoundId);
                appendDigit('6');
            }
        });

        key7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf7SoundId);
                appendDigit('7');
            }
        });

        key8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf8SoundId);
                appendDigit('8');
            }
        });

        key9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf9SoundId);
                appendDigit('9');
            }
        });

        key10.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmfStarSoundId);
                appendDigit('*');
            }
        });

        // A long press on * does what a click does; returning true consumes it so the click does
        // not fire as well.
        key10.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                playSoundId(dtmfStarSoundId);
                appendDigit('*');
                return true;
            }
        });

        key0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundId(dtmf0SoundId);
                appendDigit('0');
            }
        });

        // # is ignored outside a call, whereas the other keys still sound and show.
        key11.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Session.isInCall()) {
                    playSoundId(dtmfHashSoundId);
                    appendDigit('#');
                }
            }
        });

        buttonCloseDialpad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                keypadLayout.setVisibility(View.GONE);
            }
        });

        // Puts the app in the background without ending the call; leavingCall keeps onPause from
        // marking it pending.
        buttonExitCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                leavingCall = true;
                CallActivity.this.moveTaskToBack(true);
            }
        });

        buttonErase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                deleteDigit();
            }
        });

        // A long press on 0 adds '+' with no local sound.
        key0.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                appendDigit('+');
                return true;
            }
        });

        if (getResources().getBoolean(BoolRes.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        hdSurfaceView = (CallActivityHdSurfaceView) findViewById(IdRes.hdSurfaceView);
        CallActivity.numberTextView = (TextView) findViewById(IdRes.numberTextView);
        CallActivity.contactImageView = (ImageView) findViewById(IdRes.imageViewContact);
        CallActivity.contactBackgroundImageView = (ImageView) findViewById(IdRes.imageViewContactBackground);
        CallActivity.secureCallImageView = (ImageView) findViewById(IdRes.imageViewSecureCall);

        CallActivity.contactImageView.setTag("R" + new Random(System.currentTimeMillis()));
        CallActivity.contactBackgroundImageView.setTag("B" + new Random(System.currentTimeMillis()));

        CallActivity.durationTextView = (TextView) findViewById(IdRes.textViewDurationValue);
        CallActivity.chargesTextView = (TextView) findViewById(IdRes.textViewCharges);
        CallActivity.chargeTypeTextView = (TextView) findViewById(IdRes.textViewChargeType);
        CallActivity.unitsLabelTextView = (TextView) findViewById(IdRes.textViewUnitsLabel);
        CallActivity.unitsTextView = (TextView) findViewById(IdRes.textViewUnits);

        CallActivity.statusTextView = (TextView) findViewById(IdRes.textViewStatus);
        CallActivity.dialpadNumberTextView = (TextView) findViewById(IdRes.textViewDialpadNumber);
        CallActivity.secureCallTextView = (TextView) findViewById(IdRes.textViewSecureCall);
        CallActivity.offnetPromptLayout = (RelativeLayout) findViewById(IdRes.relativeLayoutOffnetPrompt);
        CallActivity.offnetRejectButton = (Button) findViewById(IdRes.buttonOffnetReject);
        CallActivity.offnetAcceptButton = (Button) findViewById(IdRes.buttonOffnetAccept);
        CallActivity.keypadLayout = (LinearLayout) findViewById(IdRes.linearLayoutKeypad);

        // Swallows clicks so they do not reach the views below the keypad.
        CallActivity.keypadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        CallActivity.frameLayoutManager = (LinearLayout) findViewById(IdRes.layoutManager);

        CallActivity.loudspeakerButton = (Button) findViewById(IdRes.buttonLoudspeaker);

        CallActivity.midCallSecurityButton = (Button) findViewById(IdRes.buttonMidCallSecurity);
        CallActivity.transferCallButton = (Button) findViewById(IdRes.buttonTransferCall);
        CallActivity.showDialpadButton = (Button) findViewById(IdRes.buttonShowDialpad);
        CallActivity.muteButton = (Button) findViewById(IdRes.buttonMute);
        CallActivity.recordButton = (Button) findViewById(IdRes.buttonRecord);
        CallActivity.clientJoinConferenceButton = (Button) findViewById(IdRes.buttonClientJoinConference);

        CallActivity.videoCallButton = (Button) findViewById(IdRes.buttonVideoCall);
        CallActivity.quickPicButton = (Button) findViewById(IdRes.buttonInCallQuickPic);
        // The aperture icon marks the quick-pic ready state.
        CallActivity.quickPicButton.setBackgroundResource(DrawableRes.in_call_aperture);
        CallActivity.previewImageView = (ImageView) findViewById(IdRes.imageViewPreview);

        CallActivity.videoCallButton.setVisibility(View.GONE);
        CallActivity.quickPicButton.setVisibility(View.GONE);
        CallActivity.previewImageView.setVisibility(View.GONE);

        // The video controls appear here only when the screen opens during a call; otherwise
        // onCallConnected reveals them.
        if (Session.isInCall()) {
            CallActivity.showVideoButton();
        }

        CallActivity.qualityLayout = (LinearLayout) findViewById(IdRes.linearLayoutQuality);
        CallActivity.linearLayoutLoudspeaker = (LinearLayout) findViewById(IdRes.linearLayoutLoudspeaker);
        CallActivity.linearLayoutMidCallSecurity = (LinearLayout) findViewById(IdRes.linearLayoutMidCallSecurity);
        // Hidden until midCallSecurityHandler, posted from onResume during a call, decides.
        CallActivity.linearLayoutMidCallSecurity.setVisibility(View.GONE);

        CallActivity.linearLayoutTransferCall = (LinearLayout) findViewById(IdRes.linearLayoutTransferCall);
        CallActivity.linearLayoutTransferCall.setVisibility(View.GONE);
        CallActivity.linearLayoutMute = (LinearLayout) findViewById(IdRes.linearLayoutMute);
        CallActivity.linearLayoutRecord = (LinearLayout) findViewById(IdRes.linearLayoutRecord);
        CallActivity.linearLayoutShowDialpad = (LinearLayout) findViewById(IdRes.linearLayoutShowDialpad);
        CallActivity.linearLayoutJoinConference = (LinearLayout) findViewById(IdRes.linearLayoutJoinConference);

        if (linearLayoutRecord != null) {
            if (Settings2.getBoolean(SettingKey.RecordingEnabled)) {
                CallActivity.linearLayoutRecord.setVisibility(View.VISIBLE);
            } else {
                CallActivity.linearLayoutRecord.setVisibility(View.GONE);
            }
        }

        if (linearLayoutJoinConference != null) {
            if (Settings2.getBoolean(SettingKey.AllowClientJoinConference)) {
                CallActivity.linearLayoutJoinConference.setVisibility(View.VISIBLE);
            } else {
                CallActivity.linearLayoutJoinConference.setVisibility(View.GONE);
            }

            CallActivity.clientJoinConferenceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // callType 1 is passed on to the participants screen as ExtraIsLineCall.
                    boolean lineCall = AppState.NumberFormatter.callType == 1;
                    Intent intent = new Intent(activityRef.get(), ConferenceUsersActivity.class);
                    intent.putExtra("ExtraIsLineCall", lineCall);

                    CallActivity.this.startActivity(intent);
                }
            });
        }

        // Tapping the prompt area shows it again. Reject only closes it; accept ends the call and
        // redials through endOffnetCall.
        CallActivity.offnetPromptLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CallActivity.showOffnetPrompt();
            }
        });

        CallActivity.offnetRejectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rejectOffnetCall();
            }
        });

        CallActivity.offnetAcceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                endOffnetCall();
            }
        });

        CallActivity.setQualityButton = (Button) findViewById(IdRes.buttonSetQuality);
        // Strings are kept in static fields so the static status and charge helpers can use them
        // without a context.
        callingText = getResources().getString(StringRes.Text_Calling);
        unitsCallText = getResources().getString(StringRes.Text_Units_Call);
        dataText = getResources().getString(StringRes.Text_DATA);
        inCallBundleText = getResources().getString(StringRes.Text_InCall_Bundle);
        inCallMinutesText = getResources().getString(StringRes.Text_InCall_Minutes);
        chargesText = getResources().getString(StringRes.Text_CHARGES);
        freeText = getResources().getString(StringRes.Text_FREE);
        localText = getResources().getString(StringRes.Text_LOCAL);
        onNetText = getResources().getString(StringRes.Text_ON_NET);
        offNetText = getResources().getString(StringRes.Text_OFF_NET);
        onHoldText = getString(StringRes.Text_On_Hold);
        callEndedText = getString(StringRes.Text_Call_Ended);
        secureCallText = getString(StringRes.Text_Secure_Call);
        conferenceText = getString(StringRes.Text_Conference);
        secureCallColor = getResources().getColor(ColorRes.SecureCall);
        busyErrorText = getResources().getString(StringRes.Error_Busy);
        outOfCreditText = getResources().getString(StringRes.Error_Out_Of_Credit);
        audioErrorText = getResources().getString(StringRes.Error_Audio_Error);

        CallActivity.setQualityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ChangeQuality(view);
            }
        });

        CallActivity.showDialpadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showKeypad();
            }
        });

        CallActivity.increasePacketLossLayout = (LinearLayout) findViewById(IdRes.linearLayoutIncreasePacketLoss);
        CallActivity.decreasePacketLossLayout = (LinearLayout) findViewById(IdRes.linearLayoutDecreasePacketLoss);
        CallActivity.packetLossLayout = (LinearLayout) findViewById(IdRes.linearLayoutPacketLoss);
        CallActivity.packetLossTextView = (TextView) findViewById(IdRes.packetLoss);

        // The packet-loss controls appear only in Rejoiner's drop-packets mode.
        if (Rejoiner.dropPacketsMode) {
            CallActivity.increasePacketLossLayout.setVisibility(View.VISIBLE);
            CallActivity.decreasePacketLossLayout.setVisibility(View.VISIBLE);
            CallActivity.packetLossLayout.setVisibility(View.VISIBLE);
        }

        // Loaded from settings so the packet-loss steps continue from the saved value.
        CallActivity.packetLossPercent = Settings2.getInt(SettingKey.DropNPacket);

        // With ads on, an interstitial loads now and EndCall shows it if it is ready; leaving the
        // app through it marks registration for a refresh tagged as a post-call ad click.
        if (Settings2.getBoolean(SettingKey.ShowGoogleAds)) {
            // Create the interstitial.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(StringRes.Post_Call_Ad_ID));

            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
                    RegistrationTask.setPendingRefreshReason(AnalyticsEvent.AdPostCallClick);
                    AppContext.refreshRegistration();
                }

            });

        }

        // Runs last, after every view is bound, since it may open the camera and change the video
        // buttons.
        resumeVideoCall();
    }

    @Override
    protected void onDestroy() {
        // Audio and the chronometer are reset only when no call remains; a call that continues in
        // the background keeps its audio mode.
        stopBusyTone();

        if (Session.isInCall() == false) {
            if (CallActivity.chronometer != null) {
                CallActivity.chronometer.stop();
            }

            if (Session.audioManager != null) {
                Session.audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            Session.restoreAudio(Session.audioManager);
        }
        // The camera and HD surface stop either way, and the video button may show again on the
        // next create.
        videoStartAllowed = true;
        releaseCamera();
        hdSurfaceView.stop();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media play/pause, call and headset hook keys end the call and are consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                EndCall();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // After ending the call a long press still reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            CallActivity.this.EndCall();
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onPause() {
        stopBusyTone();
        if (CallActivity.sensorManager != null) {
            CallActivity.sensorManager.unregisterListener(this);
        }

        // The pool is released here and rebuilt with fresh sound ids in onResume.
        if (soundPool != null) {
            soundPool.unload(busyToneStreamId);
            soundPool.release();
        }

        // A finish that the user did not ask for (leavingCall false) leaves the call pending and
        // marks it as not in progress.
        if (this.isFinishing()) {
            if (!CallActivity.leavingCall) {
                Session.setCallPending(true);
                Session.setInCall(false);
            }
        }

        // While the call goes on, a notification stands in for the screen; onResume cancels it.
        if (Session.isInCall()) {
            NotificationHelper.showCallNotification(Session.getContext(),
                    AppState.NumberFormatter.getPhoneNumber());
        }

        // Pending delayed opens are dropped before the release so no camera is reopened after the
        // pause.
        cameraHandler.removeCallbacksAndMessages(null);
        CallActivity.this.releaseCamera();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // The transfer and mid-call security controls are refreshed each time the screen
            // returns during a call.
            if (Session.isInCall() == true) {
                transferButtonHandler.sendMessage(Message.obtain());
                midCallSecurityHandler.sendMessage(Message.obtain());
            }

            // Up to 5 streams at once. Loading runs in the background, so an early play can return
            // 0, which playCameraShutter and playPreRingtone handle.
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            busyToneSoundId = soundPool.load(this, RawRes.busy, CallActivity.soundLoadPriority);
            dtmf0SoundId = soundPool.load(this, RawRes.dtmf_0, CallActivity.soundLoadPriority);
            dtmf1SoundId = soundPool.load(this, RawRes.dtmf_1, CallActivity.soundLoadPriority);
            dtmf2SoundId = soundPool.load(this, RawRes.dtmf_2, CallActivity.soundLoadPriority);
            dtmf3SoundId = soundPool.load(this, RawRes.dtmf_3, CallActivity.soundLoadPriority);
            dtmf4SoundId = soundPool.load(this, RawRes.dtmf_4, CallActivity.soundLoadPriority);
            dtmf5SoundId = soundPool.load(this, RawRes.dtmf_5, CallActivity.soundLoadPriority);
            dtmf6SoundId = soundPool.load(this, RawRes.dtmf_6, CallActivity.soundLoadPriority);
            dtmf7SoundId = soundPool.load(this, RawRes.dtmf_7, CallActivity.soundLoadPriority);
            dtmf8SoundId = soundPool.load(this, RawRes.dtmf_8, CallActivity.soundLoadPriority);
            dtmf9SoundId = soundPool.load(this, RawRes.dtmf_9, CallActivity.soundLoadPriority);
            dtmfStarSoundId = soundPool.load(this, RawRes.dtmf_10, CallActivity.soundLoadPriority);
            dtmfHashSoundId = soundPool.load(this, RawRes.dtmf_11, CallActivity.soundLoadPriority);
            voiceQualitySoundId = soundPool.load(this, RawRes.voice_quality, CallActivity.soundLoadPriority);
            toggleSoundId = soundPool.load(this, RawRes.toggle, CallActivity.soundLoadPriority);
            loadedStreamIdAux = soundPool.load(this, RawRes.number_delete, CallActivity.soundLoadPriority);
            preRingtoneSoundId = soundPool.load(this, RawRes.pre_ringtone, CallActivity.soundLoadPriority);
            cameraShutterSoundId = soundPool.load(this, RawRes.camera_shutter, CallActivity.soundLoadPriority);

            // Lets the call screen show over the lock screen, wake the display and keep it on.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            // Extras are read only when present; without them the static flags keep the values
            // left by earlier intents.
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // ExtraCallRole byte 0 means Caller; any other value means Callee.
                if (extras.containsKey("ExtraIsTransfer")) {
                    isTransfer = extras.getBoolean("ExtraIsTransfer");
                    callRole = extras.getByte("ExtraCallRole") == 0 ? CallerRole.Caller : CallerRole.Callee;
                }

                // The number is removed after use so a later resume with the same intent does not
                // set it again.
                if (getIntent().hasExtra("PhoneNumber")) {
                    String phoneNumber = extras.getString("PhoneNumber");
                    AppState.NumberFormatter.setPhoneNumber(phoneNumber);
                    AppState.NumberFormatter.setDialedNumber(phoneNumber);
                    getIntent().removeExtra("PhoneNumber");
                }

                // createCallExtra is static and keeps its value until an intent carries CreateCall
                // again.
                if (getIntent().hasExtra("CreateCall")) {
                    Session.logDebug(logTag, "Defunct extra was sent.");
                    createCallExtra = extras.getBoolean("CreateCall");
                }

                // A missing AllowTransmutation extra means true. Without both advert extras,
                // allowTransmutation is also set to true, whatever that extra carried.
                if (getIntent().hasExtra("AllowTransmutation")) {
                    allowTransmutation = extras.getBoolean("AllowTransmutation");
                } else {
                    allowTransmutation = true;
                }

                if (getIntent().hasExtra("AdvertId") &&
                        getIntent().hasExtra("AdvertMessageId")) {
                    AppState.NumberFormatter.setAdvert(
                            extras.getInt("AdvertMessageId"),
                            extras.getLong("AdvertId"));
                } else allowTransmutation = true;
            }

            // The text avatar is made once and then kept across resumes.
            if (contactBitmap == null) {
                contactBitmap = Session.createTextAvatar(Session.formatNumber(AppState.NumberFormatter.getConversationNumber(),
                        false));
            }

            if (Session.isInCall()) {
                refreshCallInfo();
            }

            leavingCall = false;

            NotificationHelper.cancelCallNotification(this);

            // An outgoing call goes through startCall, which returns true when the session cannot
            // start one; the rest of onResume is then skipped. Otherwise the waiting call is
            // accepted, and a network failure only shows a toast.
            if (!Session.isInCall() && Session.hasIncomingCall()) {
                // Called from outside this activity; start or accept the call now.
                Session.setCallPending(false);
                Session.setInCall(true);
                if (createCallExtra) {
                    Session.prepareOutgoingCall(AppState.NumberFormatter.getPhoneNumber());
                    if (startCall(allowTransmutation, true)) {
                        return;
                    }
                } else {
                    try {
                        startAcceptedCall();
                    } catch (IOException e) {
                        AppContext.showToast("Network Error");

                        Session.logError(logTag, "Exception thrown when accepting a call", e);
                    }
                }
            }

            CallActivity.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            CallActivity.proximitySensor = CallActivity.sensorManager
                    .getDefaultSensor(Sensor.TYPE_PROXIMITY);

            if (CallActivity.sensorManager != null) {
                CallActivity.sensorManager.registerListener(this,
                        CallActivity.sensorManager
                                .getDefaultSensor(Sensor.TYPE_PROXIMITY),
                        SensorManager.SENSOR_DELAY_UI);
            }

            // Each return to the screen stops any busy tone from before and applies call audio
            // again.
            stopBusyTone();
            initAudioMode();
            updateCallDisplay(AppState.NumberFormatter.getPhoneNumber());

            // The quality button is usable only on a call this side created.
            if (!createCallExtra) {
                CallActivity.setQualityButton.setEnabled(false);
            }

            // The data label wins when Rejoiner asks for it; minutes are shown only for a bundled
            // call already in progress.
            if (Rejoiner.computeDataDisplay(createCallExtra)) {
                CallActivity.unitsLabelTextView.setText(dataText);
            } else if (isCallBundled() && Session.isInCall()) {
                CallActivity.unitsLabelTextView.setText(inCallMinutesText);
            } else {
                CallActivity.unitsLabelTextView.setText(unitsCallText.toUpperCase(Locale.getDefault()));
            }

            if (currentCall != null) {
                currentCall.refreshDisplay();
            }

            CallActivity.chargesTextView.setText(chargesText);

            // A running call that was not restored and has no call waiting is reattached to this
            // instance, so its updates reach the new views.
            if (!Session.callRestored && !Session.hasIncomingCall() && Session.isInCall() && currentCall != null) {
                currentCall.setCallActivity(this);
                currentCall.updateAudio();

                updateQualityIcon(currentCall.getQuality());
            }

        } catch (Exception e) {
            // Any failure is logged, and the resume steps after it are skipped.
            Session.logError(logTag, "Exception resuming CallActivity", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // On one device model the controls always stay shown.
        if (DeviceQuirks.isSghM919Device()) {
            setFullscreen(true);
        } else {
            if (!Session.isInCall()) {
                setFullscreen(true);
            } else {
                // A proximity value of 0 means the phone is held against the face.
                float currentSensorValue = event.values[0];
                Session.logDebug(logTag, "Sensor Value: " + currentSensorValue);
                // Reading 0 hides the controls and releases the camera. Any other reading brings
                // the controls back and reopens the last-used camera if video is on or a quick pic
                // is open.
                if (currentSensorValue == 0.0) {
                    setFullscreen(false);
                    releaseCamera();
                    Session.logDebug(logTag, "Value was 0.0 - turning off screen...");
                } else {
                    setFullscreen(true);
                    if (!quickPicReady || Session.videoActive) {
                        startCameraPreview(cameraFacing, previewCallback);
                    }

                    Session.logDebug(logTag, "Value greater than 0.0 - turning on screen!");
                }
            }
        }
    }

    /** The call's media leg is up: the in-call controls show, and the video button where video can be had. */
    public static void onCallConnected() {
        Message connectedMsg = new Message();
        connectedMsg.obj = true;
        connectedViewHandler.sendMessage(connectedMsg);
        showVideoButton();
    }

    /**
     * Asks the call to apply its audio routing again; does nothing without a call.
     */
    public static void stopCallAudio() {
        if (currentCall != null) {
            currentCall.updateAudio();
        }
    }

    @Override
    protected void onStop() {
        if (currentCall != null) {
            Rejoiner.stopTones();
        }

        super.onStop();
    }

    /**
     * Flips speakerphone on the shared AudioManager and shows the matching icon.
     */
    private void toggleLoudspeaker() {
        if (Session.audioManager == null) // if there are no audio manager then retrieve it
        {
            Session.audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        if (Session.audioManager.isSpeakerphoneOn()) {
            Session.audioManager.setSpeakerphoneOn(false);
            CallActivity.loudspeakerButton.setBackgroundResource(DrawableRes.in_call_loudspeaker_off);
        } else {
            Session.audioManager.setSpeakerphoneOn(true);
            CallActivity.loudspeakerButton.setBackgroundResource(DrawableRes.in_call_loudspeaker_on);
        }
    }

    /**
     * Posts the formatted number and starts the chronometer only when the number view is empty or
     * hidden, so later balance updates leave both alone.
     */
    private static void updateDurationText() {
        if (numberTextView.getText().length() == 0 || numberTextView.getVisibility() == View.GONE) {
            Message m = new Message();
            m.obj = Session.formatNumber(AppState.NumberFormatter.getPhoneNumber(), false);
            numberUpdateHandler.sendMessage(m);
            chronometerStartHandler.sendMessage(new Message());
        }
    }

    /**
     * Bundled calls show what is left of the gift balance; other calls show runningBalance with
     * two decimals, and String.format uses the default locale, so the separator may be a comma.
     */
    public static void updateBalance(double runningBalance, double reservedNewCredits, boolean showStatus, long callDuration) {
        if (isCallBundled()) {
            double valueLeft = (Session.getBalance(AppState.NumberFormatter.getBillingNumber()) / 100.0) - runningBalance;
            updateGiftBalance(valueLeft, callDuration);
        } else {
            Message m = new Message();
            m.obj = String.format("%.2f", runningBalance);

            if (!AppState.AppSettings.hasUnlimitedBalance() && showStatus) {
                double currentBalance;
                // Prepaid balances are divided by 100, e.g. 500 becomes 5.00; other balances come
                // from the app settings unchanged.
                if (AppState.NumberFormatter.isPrepaid()) {
                    currentBalance = Session.getBalance(AppState.NumberFormatter.getBillingNumber()) / 100.0;
                } else {
                    currentBalance = AppState.AppSettings.getBalance();
                }

                Session.logDebug(logTag, "UpdateUnitCounter: currentBalance-runningBalance (" + currentBalance + "-" + runningBalance + "==)" + (currentBalance - runningBalance));

                // Example: a 5.00 balance with 5.25 spent gives -0.25, so the call is told it is
                // out of credit, the error and status show, and state 3 is set. For postpaid the
                // stored balance becomes 5.00 - (5.25 + reserved), e.g. -0.75 with 0.50 reserved.
                if (currentBalance - runningBalance < 0.00) {
                    currentCall.onOutOfCredit();
                    showCallError();
                    showCallStatus(outOfCreditText, false);
                    currentCall.setCallState(3);

                    if (!AppState.NumberFormatter.isPrepaid()) {
                        AppState.AppSettings.setBalance((float) (currentBalance - (runningBalance + reservedNewCredits)));
                    }
                }
            }

            unitsUpdateHandler.sendMessage(m);
            updateDurationText();
        }
    }

    /**
     * Shows the GiftCreditBalance setting as it is when it reads "unlimited" in any case,
     * otherwise as that number minus callDuration, e.g. "120" and 45 give "75". An empty setting
     * counts as 0, and nothing is shown without a current call.
     */
    public static void updateGiftBalance(double giftBalance, long callDuration) {
        Message m = new Message();
        if (currentCall != null) {
            String activeBalance = Settings2.getString(SettingKey.GiftCreditBalance);

            if (activeBalance.toLowerCase().equals("unlimited")) {
                m.obj = String.valueOf(activeBalance);
            } else {
                // A value that is neither empty nor an int throws NumberFormatException out of
                // this method.
                long currentBalance = StringUtils.isEmpty(Settings2.getString(SettingKey.GiftCreditBalance)) ? 0 : Integer.parseInt(Settings2.getString(SettingKey.GiftCreditBalance));
                m.obj = String.valueOf(currentBalance - callDuration);
            }

            unitsUpdateHandler.sendMessage(m);
            updateDurationText();
        }
    }

    /**
     * VideoCall toggles on videoActive, so the flag is cleared first to make it switch video on
     * again after the activity is recreated.
     */
    private void resumeVideoCall() {
        if (Session.videoActive == true) {
            Session.videoActive = false;
            this.VideoCall(null);
        }
    }

    private void startCameraPreview(int cameraFacing, Camera.PreviewCallback callback) {
        this.openCameraPreview(cameraFacing, callback, 0);
    }

    /**
     * Always releases the current camera first. With a delay it only records the facing and lets
     * cameraHandler call back later with no delay; zero opens the camera now.
     */
    private void openCameraPreview(int cameraFacing, Camera.PreviewCallback callback, int delay) {
        releaseCamera();
        CallActivity.cameraFacing = cameraFacing;
        cameraReleased = false;
        // A delay reopens the camera through cameraHandler after that many ms. InCallQuickPic
        // passes 1000 ms when swapping cameras.
        if (delay > 0) {
            Message delayedOpen = Message.obtain();
            delayedOpen.obj = Integer.valueOf(cameraFacing);
            cameraHandler.sendMessageDelayed(delayedOpen, delay);
            return;
        }
        synchronized (cameraLock) {
            // Asks for NV21 and a square preview of getMaxPercent per side. A size the camera
            // rejects is only logged and the defaults stay, which is why frameHandler reads the
            // actual preview size.
            camera = openCameraById(CallActivity.cameraFacing);
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    parameters.set("orientation", "portrait");
                    parameters.setPreviewSize(videoQualitySettings.getMaxPercent(), videoQualitySettings.getMaxPercent());
                    try {
                        camera.setParameters(parameters);
                    } catch (RuntimeException e) {
                        Session.logError(logTag, "Exception setting camera parameters: ", e);
                    }
                } else {
                    Session.logDebug(logTag, "Parameters should not be null on the camera!");
                }
                AppContext.prepareWindow(this);
                previewSurfaceView = (SurfaceView) findViewById(IdRes.previewSurface);

                if (surfaceCallbackPending) {
                    previewSurfaceView.getHolder().addCallback(surfaceCallback);
                    surfaceCallbackPending = false;
                }

                // Only the display is bound here; the frame callback and startPreview follow in
                // surfaceChanged.
                previewSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                previewSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
                previewSurfaceView.getHolder().setType(
                        SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                try {
                    camera.setPreviewDisplay(previewSurfaceView.getHolder());

                } catch (Exception e) {
                    Session.logError(logTag, "Exception in surfaceChanged: ", e);
                }
            }
        }

    }

    /**
     * 0 when there is no call; otherwise the call's state narrowed to a byte.
     */
    public static byte getCallState() {
        return currentCall != null ? (byte) currentCall.getCallState() : (byte) 0;
    }

    /**
     * Group conversations show the contact name, or the default conference name if none is found;
     * other numbers are formatted.
     */
    public static void showNumber(String number) {
        number = AppState.NumberFormatter.normalize(number);

        if (ConversationRecord.isGroup(number)) {
            String contactName = Session.getContactName(number);
            if (StringUtils.isNotEmpty(contactName)) {
                CallActivity.numberTextView.setText(contactName);
            } else {
                CallActivity.numberTextView.setText(Strings.CONFERENCE_DEFAULT_NAME);
            }
        } else {
            CallActivity.numberTextView.setText(
                    Session.formatNumber(number, false));
        }
    }

    /**
     * Scales each side separately to scale px, e.g. a 640x480 frame with scale 240 uses 0.375 and
     * 0.5 to give 240x240, then rotates 270 degrees for the front camera or 90 for the back, so
     * the square keeps its size.
     */
    private static Bitmap scaleBitmapForPreview(Bitmap orig, float scale) {
        Matrix m = new Matrix();
        m.postScale(scale / orig.getWidth(), scale / orig.getHeight());
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            m.postRotate(270);
        } else {
            m.postRotate(90);
        }

        return Bitmap.createBitmap(
                orig, 0, 0, orig.getWidth(), orig.getHeight(), m, true);
    }

    /**
     * Posts the error as the number line, clears status and duration, plays the busy tone unless a
     * call is in progress, hides the connected controls and sets state 3. Needs a current call,
     * since the last line uses it unchecked.
     */
    public static void showCallFailed(String error, boolean callInProgress) {
        Message m = new Message();
        m.obj = error;
        numberUpdateHandler.sendMessage(m);

        Message m2 = new Message();
        m2.obj = "";
        statusUpdateHandler.sendMessage(m2);
        durationClearHandler.sendMessage(new Message());

        if (!callInProgress) {
            if (error.equals(busyErrorText)) {
                playBusyTone(true);
            } else {
                playBusyTone(false);
            }
        }

        Message callFailedMsg = new Message();
        callFailedMsg.obj = false;
        connectedViewHandler.sendMessage(callFailedMsg);
        currentCall.setCallState(3);
    }

    public static boolean isVoipCall() {
        String phoneNumber = AppState.NumberFormatter.getRemoteId();
        return StringUtils.isNotEmpty(phoneNumber)
                && (phoneNumber.contains("VP-")
                || Character.isDigit(phoneNumber.charAt(0)) && phoneNumber.contains("."));
    }

    public static void sendDtmfTone(int toneId) {
        if (currentCall != null) {
            currentCall.sendControlCode(toneId);
        }
    }

    /**
     * Posts the reveal at most once until videoStartAllowed is reset, and only with video allowed,
     * a VoIP remote and API 17 or higher.
     */
    public static void showVideoButton() {
        if (Settings2.getBoolean(SettingKey.AllowVideoCalls) && CallActivity.videoStartAllowed && isVoipCall() && Build.VERSION.SDK_INT > 16) {
            CallActivity.videoStartHandler.sendMessage(Message.obtain());

            videoStartAllowed = false;

        }
    }

    /**
     * Also needs videoSurfaceVisible, which the hide handler sets and the show handler clears.
     */
    public static void showVideoSurface() {
        if (Settings2.getBoolean(SettingKey.AllowVideoCalls) && videoSurfaceVisible && isVoipCall() && Build.VERSION.SDK_INT > 16) {
            CallActivity.videoSurfaceShowHandler.sendMessage(Message
                    .obtain());

        }
    }

    public static void updateSecureIndicator() {
        // A key also arrives for a secure conversation outside any call: the indicator is the call's.
        if (currentCall != null)
            CallActivity.secureIndicatorHandler.sendMessage(Message.obtain());
    }

    /**
     * The same choice as in onResume, except that the minutes label here does not also require
     * being in a call.
     */
    protected static void updateUnitsLabel() {
        if (Rejoiner.computeDataDisplay(createCallExtra)) {
            CallActivity.unitsLabelTextView.setText(dataText);
        } else if (isCallBundled()) {
            CallActivity.unitsLabelTextView.setText(inCallMinutesText);
        } else {
            CallActivity.unitsLabelTextView.setText(unitsCallText.toUpperCase(Locale.getDefault()));
        }
    }

    protected static boolean isCallBundled() {
        boolean prepaidCall = AppState.NumberFormatter.isPrepaid();
        boolean bundledCall = AppState.NumberFormatter.isBundled();
        return prepaidCall && bundledCall;
    }

    /**
     * Does nothing until the activity is alive and the call has a connection; then it picks the
     * charge type text and the conference button icon.
     */
    public static void refreshCallInfo() {
        if (activityRef.get() != null &&
                currentCall != null && currentCall.getConnection() != null) {
            updateUnitsLabel();

            String extraTextValue = AppState.NumberFormatter.getRemoteId();
            if (AppState.AppSettings.showCharges) {
                float rate = currentCall.getRate();

                // With charges shown, a local call or an IPv4 remote reads local; otherwise the
                // order is conference, free (rate 0), bundle, then the formatted rate.
                if (!AppState.NumberFormatter.isLocalCall && !NodeAddresses.isValidIpv4(AppState.NumberFormatter.getRemoteId())) {
                    if (ConversationRecord.isGroup(AppState.NumberFormatter.normalize(AppState.NumberFormatter.getConversationNumber()))) {
                        CallActivity.chargeTypeTextView.setTypeface(null, Typeface.BOLD);
                        CallActivity.chargeTypeTextView.setText(conferenceText);
                    } else if (rate == 0) {
                        CallActivity.chargeTypeTextView.setText(freeText);
                    } else if (isCallBundled()) {
                        CallActivity.chargeTypeTextView.setText(inCallBundleText);
                    } else {
                        String formatted = DateFormatter.formatAmount(rate);

                        // A nonzero rate that formats as 0.00 is shown as 0.01/min, keeping it
                        // apart from the free case above.
                        if (formatted.equalsIgnoreCase("0.00")) {
                            formatted = "0.01";
                        }

                        CallActivity.chargeTypeTextView.setText(formatted
                                + "/min");
                    }
                } else {
                    CallActivity.chargeTypeTextView.setText(localText);
                }
            } else if (ConversationRecord.isGroup(AppState.NumberFormatter.getConversationNumber())) {
                CallActivity.chargeTypeTextView.setTypeface(null, Typeface.BOLD);
                CallActivity.chargeTypeTextView.setText(conferenceText);
            } else if (isCallBundled()) {
                CallActivity.chargeTypeTextView.setText(inCallMinutesText);
            } else if (StringUtils.isNotEmpty(extraTextValue) && !extraTextValue.contains("VP-") && !Character.isDigit(extraTextValue.charAt(0))) {
                CallActivity.chargeTypeTextView.setText(offNetText);
            } else {
                CallActivity.chargeTypeTextView.setText(onNetText);
            }

            if (ConversationRecord.isGroup(AppState.NumberFormatter.getConversationNumber())) {
                clientJoinConferenceButton.setBackgroundResource(DrawableRes.in_call_participants_active);
            } else {
                clientJoinConferenceButton.setBackgroundResource(DrawableRes.in_call_participants);
            }
        }
    }

    public static void stopBusyTone() {
        if (soundPool != null) {
            soundPool.stop(busyToneStreamId);
        }
    }

    /**
     * Loop -1 repeats the tone until stopped, and 0 plays it once. Each call starts its own 20 s
     * countdown, which stops the tone and finishes the activity last set in onCreate; failures are
     * only logged.
     */
    protected static void playBusyTone(boolean loopBusyTone) {
        try {
            if (soundPool == null) {
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }

            if (loopBusyTone) {
                busyToneStreamId = soundPool.play(busyToneSoundId, 1, 1, 1, -1, 1.0f);
            } else {
                busyToneStreamId = soundPool.play(busyToneSoundId, 1, 1, 1, 0, 1.0f);
            }

            // Stops the tone and closes the activity after 20 seconds.
            new CountDownTimer(20000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    stopBusyTone();
                    activity.finish();
                }
            }.start();

        } catch (Exception e) {
            Session.logError(logTag, "PlayBusyTone Exception", e);
        }
    }

    public static void showCallError() {
        AppContext.showMessage(activityRef.get(), Strings.OUT_OF_CREDIT_MESSAGE);
    }

    /**
     * Cycles 0, 1, 2, then 0; any stored value of 2 or more, such as 6, wraps to 0.
     */
    public void ChangeQuality(View view) {
        int quality = Settings2.getInt(SettingKey.CallQuality) + 1;
        if (quality > 2) {
            quality = 0;
        }

        setQuality(quality);
        Settings2.setInt(SettingKey.CallQuality, quality);
    }

    public void DecreasePacketLoss(View view) {
        // Steps 1, 2, 4, 5, 10, 20, 0; 0 and any value outside that list stay as they are. The
        // text shows 100 divided by the value, e.g. 20 reads "5%" and 1 reads "100%".
        switch (CallActivity.packetLossPercent) {
            case 1:
                CallActivity.packetLossPercent = 2;
                break;
            case 2:
                CallActivity.packetLossPercent = 4;
                break;
            case 4:
                CallActivity.packetLossPercent = 5;
                break;
            case 5:
                CallActivity.packetLossPercent = 10;
                break;
            case 10:
                CallActivity.packetLossPercent = 20;
                break;
            case 20:
                CallActivity.packetLossPercent = 0;
                break;
        }

        Settings2.setInt(SettingKey.DropNPacket, CallActivity.packetLossPercent);
        String temp;
        if (CallActivity.packetLossPercent != 0) {
            temp = String.valueOf(100 / CallActivity.packetLossPercent) + "%";
        } else {
            temp = "0%";
        }
        CallActivity.packetLossTextView.setText(temp);
    }

    /**
     * conversationId is set before finishCallLog, which logs and refreshes by it. The call is
     * ended, tones stopped and audio reset before any ad shows and the screen closes.
     */
    protected void EndCall() {
        MessagesActivity.conversationId = AppState.NumberFormatter.getConversationNumber();
        finishCallLog(false);

        if (currentCall != null) {
            currentCall.EndCall(false);
        }

        Session.setInCall(false);
        Rejoiner.stopTones();
        stopBusyTone();
        Session.ringtonePlayer.stop();
        RegistrationClient.onCallEnded();
        setResult(RESULT_OK, new Intent());
        Session.audioManager.setMode(AudioManager.MODE_NORMAL);
        Session.audioManager.abandonAudioFocus(Session.audioFocusListener);
        Session.restoreAudio(Session.audioManager);

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        finish();
    }

    public void EndCall(View view) {

        EndCall();
    }

    public void HighQuality(View view) {
        if (Session.isInCall()) {
            setQuality(2);
        }
    }

    public void InCallQuickPic(View view) {
        // Three cases: with no quick pic open, the back camera preview opens; with video on, the
        // camera swaps and reopens after 1000 ms; otherwise the open quick pic is taken by setting
        // captureRequested for frameHandler's next frame.
        if (CallActivity.quickPicReady) {
            CallActivity.quickPicReady = false;
            startCameraPreview(Camera.CameraInfo.CAMERA_FACING_BACK, this.previewCallback);
            CallActivity.quickPicButton.setBackgroundResource(DrawableRes.in_call_quickpic);
        } else if (Session.videoActive == true) {
            if (CallActivity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                openCameraPreview(Camera.CameraInfo.CAMERA_FACING_FRONT,
                        previewCallback, 1000);
            } else {
                openCameraPreview(Camera.CameraInfo.CAMERA_FACING_BACK,
                        previewCallback, 1000);
            }
        } else {
            CallActivity.quickPicButton.setBackgroundResource(DrawableRes.in_call_aperture);
            CallActivity.quickPicReady = true;
            clearPreviewHandler.sendMessage(Message.obtain());
            captureRequested = true;
        }
    }

    public void IncreasePacketLoss(View view) {
        // The reverse walk: 0, 20, 10, 5, 4, 2, 1; 1 and any unknown value stay put.
        switch (CallActivity.packetLossPercent) {
            case 0:
                CallActivity.packetLossPercent = 20;
                break;
            case 2:
                CallActivity.packetLossPercent = 1;
                break;
            case 4:
                CallActivity.packetLossPercent = 2;
                break;
            case 5:
                CallActivity.packetLossPercent = 4;
                break;
            case 10:
                CallActivity.packetLossPercent = 5;
                break;
            case 20:
                CallActivity.packetLossPercent = 10;
                break;
        }

        Settings2.setInt(SettingKey.DropNPacket, CallActivity.packetLossPercent);
        String temp;
        if (CallActivity.packetLossPercent != 0) {
            temp = String.valueOf(100 / CallActivity.packetLossPercent) + "%";
        } else {
            temp = "0%";
        }
        CallActivity.packetLossTextView.setText(temp);
    }

    /**
     * cameraReleased is set first so callbacks and queued frames stop using the camera, and the
     * callback is removed before release. With no camera open, only the flag and the queue change.
     */
    private void releaseCamera() {
        synchronized (cameraLock) {
            cameraReleased = true;
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            pendingFrames.clear();
        }
    }

    public void LoudspeakerOnOff(View view) {
        this.toggleLoudspeaker();
    }

    public void LowQuality(View view) {
        if (Session.isInCall()) {
            setQuality(0);
        }
    }

    public void MediumQuality(View view) {
        if (Session.isInCall()) {
            setQuality(1);
        }
    }

    public void MidCallSecurityOnOff(View view) {
        this.toggleMidCallSecurity();
    }

    /**
     * An already secure call only gets a toast. Otherwise security is enabled on the call, the
     * icon switches and a key request starts for the current conversation.
     */
    private void toggleMidCallSecurity() {
        if (currentCall != null && currentCall.isSecureCall()) {
            Toast.makeText(activityRef.get(), Strings.ALREADY_SECURE_MESSAGE, Toast.LENGTH_LONG).show();
        } else {
            currentCall.enableSecurity();
            midCallSecurityButton.setBackgroundResource(DrawableRes.in_call_secure_on);
            MessagesActivity.conversationId = AppState.NumberFormatter.getConversationNumber();
            startRateQuery();
        }
    }

    /**
     * Flips the microphone mute and its icon; needs Session.audioManager, which onCreate sets.
     */
    public void MuteCall(View view) {
        if (Session.audioManager.isMicrophoneMute()) {
            Session.audioManager.setMicrophoneMute(false);
            CallActivity.muteButton.setBackgroundResource(DrawableRes.in_call_mute_off);
        } else {
            Session.audioManager.setMicrophoneMute(true);
            CallActivity.muteButton.setBackgroundResource(DrawableRes.in_call_mute_on);
        }
    }

    public void RecordCall(View view) {
        // Flips the IsRecording setting and shows the matching icon.
        if (Settings2.getBoolean(SettingKey.IsRecording)) {
            Settings2.setBoolean(SettingKey.IsRecording, false);
            CallActivity.recordButton.setBackgroundResource(DrawableRes.in_call_record);
        } else {
            Settings2.setBoolean(SettingKey.IsRecording, true);
            CallActivity.recordButton.setBackgroundResource(DrawableRes.in_call_record_on);
        }
    }

    public void Rejoin(View view) {
        Rejoiner.rejoin();
    }

    public void TransferCall(View view) {
        TransferCall();
    }

    /**
     * Only VoIP calls can be transferred; for others the button does nothing.
     */
    private void TransferCall() {
        if (isVoipCall()) {
            Intent intent = new Intent(activityRef.get(), TransferUserActivity.class);
            intent.putExtra("ExtraIsLineCall", false);
            activityRef.get().startActivity(intent);
        }
    }

    /**
     * Turning video off resets the buttons and quick-pic state and releases the camera. Turning it
     * on opens the front camera from a one-shot background thread; shutdown lets that single task
     * finish and then ends the thread.
     */
    public void VideoCall(View view) {
        if (Session.videoActive == true) {
            CallActivity.videoCallButton.setBackgroundResource(DrawableRes.in_call_video_off);
            CallActivity.quickPicButton.setBackgroundResource(DrawableRes.in_call_aperture);
            clearPreviewHandler.sendMessage(Message.obtain());
            CallActivity.quickPicReady = true;
            Session.videoActive = false;
            releaseCamera();
        } else {
            Session.videoActive = true;
            CallActivity.quickPicReady = false;
            CallActivity.videoCallButton.setBackgroundResource(DrawableRes.in_call_video_on);
            CallActivity.quickPicButton.setBackgroundResource(DrawableRes.in_call_camera_swap);
            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            startCameraPreview(Camera.CameraInfo.CAMERA_FACING_FRONT,
                                    previewCallback);

                        }
                    });
            executor.shutdown();
        }
    }

    /**
     * The tone goes out before the character is added; outside a call nothing is sent, but the
     * character still appears.
     */
    protected void appendDigit(char character) {
        sendDialedKey(character);

        String currentNumber = CallActivity.dialpadNumberTextView.getText()
                .toString();

        CallActivity.dialpadNumberTextView.setText(currentNumber + character);
    }

    /**
     * Maps '*' to 10, '#' to 11 and a digit to its value by subtracting '0' (48), e.g. '7' gives
     * 7.
     */
    protected void sendDialedKey(char c) {
        int key = 0;

        if (c == '*') {
            key = 10;
        } else if (c == '#') {
            key = 11;
        } else {
            key = Integer.valueOf(c - 48);
        }

        if (Session.isInCall()) {
            sendDtmfTone(key);
        }
    }

    /**
     * The delete sound plays even when there is nothing to delete.
     */
    protected void deleteDigit() {
        playSoundId(loadedStreamIdAux);
        String currentNumber = CallActivity.dialpadNumberTextView.getText()
                .toString();
        if (currentNumber.length() == 0)
            return;
        currentNumber = currentNumber.substring(0, (currentNumber.length() - 1));

        CallActivity.dialpadNumberTextView.setText(currentNumber);
    }

    /**
     * Relies on MessagesActivity.conversationId being set first, as EndCall does.
     */
    protected void finishCallLog(boolean showPushMessage) {
        MessagesActivity.isSecure = false;
        Session.clearUnreadCalls(MessagesActivity.conversationId);
        Session.addCallLog(MessagesActivity.conversationId, false, showPushMessage);
        Session.refreshConversation(MessagesActivity.conversationId);
        MessagesActivity.sendTypingStatus(this, false, StringUtils.isNotEmpty(MessagesActivity.conversationId));
    }

    /**
     * Does nothing when no pool exists.
     */
    protected void playSoundId(int soundId) {
        if (soundPool != null) {
            soundPool.play(soundId, 1, 1, 1, 0, 1.0f);
        }
    }

    /**
     * play returns 0 when the sample is not ready yet; a load listener then plays it once that id
     * has loaded. The pool keeps only one load listener, so this one and playPreRingtone's replace
     * each other.
     */
    public static void playCameraShutter() {
        int result = soundPool.play(cameraShutterSoundId, 1, 1, 1, 0, 1.0f);

        // The sound may still be loading; play it once loading completes.
        if (result == 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (CallActivity.soundPool != null && sampleId == cameraShutterSoundId) {
                        int result = CallActivity.soundPool.play(cameraShutterSoundId, 1, 1, 1, 0, 1.0f);
                        Session.logDebug(logTag, "Playing camera shutter with result: " + result);
                    }
                }
            });
        }
    }

    /**
     * The same fallback as playCameraShutter, for the pre-ringtone that startCall plays.
     */
    public static void playPreRingtone() {
        int result = soundPool.play(preRingtoneSoundId, 1, 1, 1, 0, 1.0f);

        // The sound may still be loading; play it once loading completes.
        if (result == 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (CallActivity.soundPool != null && sampleId == preRingtoneSoundId) {
                        int result = CallActivity.soundPool.play(preRingtoneSoundId, 1, 1, 1, 0, 1.0f);
                        Session.logDebug(logTag, "Playing pre-ringtone with result: " + result);
                    }
                }
            });
        }

    }

    /**
     * Applies the stored quality, plays the pre-ringtone and resets the in-call controls and
     * labels. A stored 6 becomes 2 before it is applied again, so a new call starts at 2 rather
     * than HD. Returns true without creating a call when the session cannot start one, and false
     * once the new call runs.
     */
    protected static boolean startCall(boolean allowTransmutation, boolean createCall) {
        setQuality(Settings2.getInt(SettingKey.CallQuality));
        CallActivity.playPreRingtone();

        CallActivity.linearLayoutShowDialpad.setVisibility(View
                .GONE);
        CallActivity.linearLayoutRecord.setVisibility(View.GONE);
        CallActivity.linearLayoutJoinConference.setVisibility(View.GONE);

        if (AppState.AppSettings.showCharges) {
            CallActivity.unitsTextView.setText("0.00");
        }

        if (Settings2.getInt(SettingKey.CallQuality) == 6) {
            Settings2.setInt(SettingKey.CallQuality, 2);
        }

        setQuality(Settings2.getInt(SettingKey.CallQuality));


        CallActivity.durationTextView.setText(
                callingText);

        CallActivity.callEnded = false;

        if (Session.canStartCall()) {
            // The call is bound to the live activity through activityRef and attached to the HD
            // surface before it executes.
            CallActivity.currentCall = new Rejoiner(activityRef.get(), allowTransmutation, createCall);
            hdSurfaceView.startDrawing(currentCall);
            currentCall.setTransmutationOptions(new TransmutationOptions(allowTransmutation, allowTransmutation));
            currentCall.Execute(new Void[0]);
        } else {
            return true;
        }

        return false;
    }

    /**
     * Builds the call from the session id, token and quality stored for the incoming call, with
     * the role and transfer flag read in onResume.
     */
    protected void startAcceptedCall() throws IOException {
        updateQualityIcon(AppState.NumberFormatter.callQuality);

        CallActivity.currentCall = new Rejoiner(this,
                AppState.NumberFormatter.getSessionId(), AppState.NumberFormatter.getSessionToken(),
                AppState.NumberFormatter.callQuality, callRole, isTransfer);

        hdSurfaceView.startDrawing(currentCall);
        currentCall.setTransmutationOptions(new TransmutationOptions(allowTransmutation, allowTransmutation));
        currentCall.Execute(new Void[0]);
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }

    /**
     * VoIP calls ask for a key by conversation alone. Others also pass the remote id without its
     * first two and last two characters, e.g. "ab5551234cd" gives "5551234", plus the country
     * code, so the id needs at least 4 characters.
     */
    protected void startRateQuery() {
        long conversationId = Long
                .valueOf(Session.getConversationId(MessagesActivity.conversationId));
        if (isVoipCall()) {
            new KeyRequest(this, conversationId, true, true).Execute(new String[0]);
        } else {
            String phoneNumber = AppState.NumberFormatter.getRemoteId();
            new KeyRequest(this, conversationId, true, true, true,
                    phoneNumber.substring(2).substring(0,
                            phoneNumber.substring(2).length() - 2),
                    AppState.NumberFormatter.getCountryCode()).Execute(new String[0]);
        }

        MessagesActivity.isSecure = true;
    }

    /**
     * Ends the current call and redials it. callEnded makes later status updates ignore the old
     * call, and startCall, run on the main thread 2 s later, clears it again.
     */
    protected void endOffnetCall() {
        CallActivity.callEnded = true;
        CallActivity.hideOffnetPrompt();
        CallActivity.offnetPromptHideHandler.sendMessage(Message
                .obtain());

        if (currentCall != null)
            currentCall.EndCall(callEnded);

        Session.setInCall(false);
        Rejoiner.stopTones();
        stopBusyTone();
        Session.ringtonePlayer.stop();
        RegistrationClient.onCallEnded();
        String number = AppState.NumberFormatter.getConversationNumber();
        showNumber(number);
        // replaceFirst works on the first "00" anywhere, e.g. "0012" becomes "000012"; a number
        // already starting "0000", or with no "00", keeps its form.
        if (!number.startsWith("0000")) {
            number = number.replaceFirst("00", "0000");

            AppState.NumberFormatter.setPhoneNumber(number);
        }

        // The redial is posted to the main thread after 2 s.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startCall(true, false);
            }
        }, 2000);
    }

    /**
     * Closing the prompt lets the video button appear again.
     */
    protected void rejectOffnetCall() {
        CallActivity.hideOffnetPrompt();
        CallActivity.videoStartAllowed = true;
    }

    /**
     * Both need contactImageView, so they do nothing before the first onCreate.
     */
    public static void showOffnetPrompt() {
        if (CallActivity.contactImageView != null) {
            CallActivity.offnetPromptLayout.setVisibility(View.VISIBLE);
            CallActivity.contactImageView.setVisibility(View.GONE);
            CallActivity.offnetPromptHideHandler.sendMessage(Message.obtain());
        }
    }

    public static void hideOffnetPrompt() {
        if (CallActivity.contactImageView != null) {
            CallActivity.offnetPromptLayout.setVisibility(View.GONE);
            CallActivity.contactImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True shows the controls and keeps the status bar; false hides the controls (INVISIBLE keeps
     * their space) and goes fullscreen, as the proximity handling does while the phone is close.
     */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            frameLayoutManager.setVisibility(View.VISIBLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            frameLayoutManager.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any non-back facing takes the first camera of that facing that opens; back takes
     * Camera.open(), the default back camera. If neither gives a camera, Camera.open() is tried
     * once more, and an exception there returns null.
     */
    private Camera openCameraById(int openCameraId) {
        Camera camera = null;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            if (openCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == openCameraId) {
                        try {
                            camera = Camera.open(i);
                            break;
                        } catch (RuntimeException re) {
                            Session.logError(logTag, "Front camera failed to open", re);
                        } catch (Exception ev) {
                            Session.logError(logTag, "Front camera failed to open (Exception)", ev);
                        }
                    }
                }
            } else {
                try {
                    camera = Camera.open();
                } catch (RuntimeException e) {
                    Session.logError(logTag, "Front camera failed to open", e);
                    camera = null;
                } catch (Exception ev) {
                    Session.logError(logTag, "Front camera failed to open (Exception)", ev);
                    camera = null;
                }
            }

            // Fall back to the default camera.
            if (camera != null) {
                return camera;
            } else {
                return Camera.open();
            }
        } catch (Exception e) {
            Session.logError(logTag, "Exception retrieving camera: ", e);

        }

        return null;

    }

    /**
     * Each quality helper changes codec and video profile only while the call is active; HD keeps
     * the HIGH codec but uses the HD profile with 3 in place of 1.
     */
    private static void applyLowQuality() {
        if (currentCall != null && currentCall.isActive()) {
            currentCall.setCodecQuality(CodecQuality.LOW);
            videoQualitySettings = QualityProfile.create(QualityLevel.LOW, 1);
        }

    }

    private static void applyMediumQuality() {
        if (currentCall != null && currentCall.isActive()) {
            currentCall.setCodecQuality(CodecQuality.MEDIUM);
            videoQualitySettings = QualityProfile.create(QualityLevel.MEDIUM, 1);
        }

    }

    private static void applyHighQuality() {
        if (currentCall != null && currentCall.isActive()) {
            currentCall.setCodecQuality(CodecQuality.HIGH);
            videoQualitySettings = QualityProfile.create(QualityLevel.HIGH, 1);
        }

    }

    private static void applyHdQuality() {
        if (currentCall != null && currentCall.isActive()) {
            currentCall.setCodecQuality(CodecQuality.HIGH);
            videoQualitySettings = QualityProfile.create(QualityLevel.HD, 3);
        }
    }

    /**
     * Draws the bitmap through a zero-saturation colour matrix into a new ARGB_4444 bitmap of the
     * same size; the input is left unchanged.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Scales to x by y, rotates as scaleBitmapForPreview does, then removes colour; both
     * intermediates are recycled and the input is not.
     */
    private static Bitmap rotateAndGrayscale(Bitmap orig, int x, int y,
                                             int quality) {
        Matrix m = new Matrix();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            m.postRotate(270);
        } else {
            m.postRotate(90);
        }

        //Initial scaled bitmap.
        Bitmap result = Bitmap.createScaledBitmap(orig, x, y, true);

        //Rotated bitmap.
        Bitmap result2 = Bitmap.createBitmap(
                result, 0, 0, result.getWidth(), result.getHeight(), m, true);

        //Grayscale bitmap.
        Bitmap grayscale = toGrayscale(result2);

        result.recycle();
        result2.recycle();

        return grayscale;
    }

    public void setStatusText(String text) {
        CallActivity.statusTextView.setText(text);
        CallActivity.numberTextView.setText(text);
    }

    /**
     * Integer division gives whole kilobytes, e.g. 1999 bytes shows "1kB".
     */
    public void showDataUsage(int bytes) {
        Message m = new Message();
        m.obj = new DecimalFormat("#").format((bytes / 1000)) + "kB";
        unitsUpdateHandler.sendMessage(m);

        updateDurationText();
    }

    /**
     * The icon is set first, which also picks a profile; the apply helper then replaces that
     * profile when a call is active. Values other than 0, 1, 2 and 6 change nothing.
     */
    public static void setQuality(int quality) {
        updateQualityIcon(quality);

        if (quality == 0) {
            applyLowQuality();
        } else if (quality == 1) {
            applyMediumQuality();
        } else if (quality == 2) {
            applyHighQuality();
        } else if (quality == 6) // hd
        {
            applyHdQuality();
        }
    }

    /**
     * Passes received before sent to reportStats, the reverse of this method's parameters, then
     * hands the figures to reportCallStats, which also starts a call.
     */
    public static void reportCallStatsToServer(long totalBytesSent,
                                               long totalBytesReceived, float meanOpinionScore) {
        currentCall.reportStats(totalBytesReceived, totalBytesSent, meanOpinionScore);
        reportCallStats(totalBytesSent, totalBytesReceived, meanOpinionScore);
    }

    /**
     * Finishes whichever instance activityRef holds, which may not be this one.
     */
    public void closeActivity() {
        if (activityRef.get() != null) {
            activityRef.get().finish();
        }
    }

    public void stopChronometer() {
        if (CallActivity.chronometer != null) {
            CallActivity.chronometer.stop();
        }
    }

    /**
     * The keypad covers the call screen until its close button hides it.
     */
    public void showKeypad() {
        CallActivity.keypadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a current call.
     */
    public static void pauseCall() {
        currentCall.onPhoneRinging();
    }

    /**
     * Shows the connected controls through the handler but changes the chronometer and status
     * directly, so it belongs on the main thread.
     */
    public void startCallTimer(long base) {
        Message callStartedMsg = new Message();
        callStartedMsg.obj = true;
        connectedViewHandler.sendMessage(callStartedMsg);

        if (CallActivity.chronometer != null) {
            CallActivity.chronometer.setVisibility(View.VISIBLE);
            CallActivity.chronometer.setBase(base);
            CallActivity.chronometer.start();
        }

        if (CallActivity.statusTextView != null) {
            CallActivity.statusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Besides the icon, each known level makes the matching profile current, HD the default one;
     * other values change nothing.
     */
    public static void updateQualityIcon(int quality) {
        if (quality == 0) {
            setQualityButton.setBackgroundResource(DrawableRes.in_call_quality_1);
            videoQualitySettings = QualityProfile.setCurrent(QualityProfile.lowProfile);
        } else if (quality == 1) {
            setQualityButton.setBackgroundResource(DrawableRes.in_call_quality_2);
            videoQualitySettings = QualityProfile.setCurrent(QualityProfile.mediumProfile);
        } else if (quality == 2) {
            setQualityButton.setBackgroundResource(DrawableRes.in_call_quality_3);
            videoQualitySettings = QualityProfile.setCurrent(QualityProfile.highProfile);
        } else if (quality == 6) {
            setQualityButton.setBackgroundResource(DrawableRes.in_call_hd);
            videoQualitySettings = QualityProfile.useDefault();
        }
    }

    /**
     * Photo lookup order: the user's loaded photo rounded, then the contact's photo by id, then a
     * text avatar from the contact name or, failing that, the user id ("0" when none parsed). Only
     * a real photo gets the blurred background.
     */
    protected void updateCallDisplay(String number) {
        showNumber(number);
        updateQualityIcon(Rejoiner.quality);
        long contactId = Session.getContactId(number);
        long userId;
        if (StringUtils.isNotEmpty(number)) {
            userId = 0L;
            try {
                userId = Long.parseLong(Session.getUserId(number));
            } catch (Exception e) {
                // keeps 0 when the user id is not numeric
            }
        } else {
            userId = 0L;
        }

        Bitmap bitmap = Session.toRoundBitmap(Session.loadContactPhoto(this, userId));
        if (bitmap == null && contactId > 0L) {
            bitmap = Session.findContactPhoto(this, contactId, true, false, userId);
        }

        if (bitmap == null) {
            String contactName = Session.getContactNameById(contactId);
            if (StringUtils.hasText(contactName)) {
                CallActivity.contactImageView.setImageBitmap(Session.createTextAvatar(contactName));
            } else {
                CallActivity.contactImageView.setImageBitmap(Session.createTextAvatar(String.valueOf(userId)));
            }
        } else {
            CallActivity.contactImageView.setImageBitmap(bitmap);
            CallActivity.contactBackgroundImageView.setImageBitmap(Session.blurBitmap(this, bitmap));
        }

        if (currentCall != null) {
            setSecureCallVisible(currentCall.isSecureCall());
        }

        if (Session.audioManager != null) {
            if (Session.audioManager.isMicrophoneMute()) {
                CallActivity.muteButton.setBackgroundResource(DrawableRes.in_call_mute_on);
            } else {
                CallActivity.muteButton.setBackgroundResource(DrawableRes.in_call_mute_off);
            }

            if (Session.audioManager.isSpeakerphoneOn()) {
                CallActivity.loudspeakerButton.setBackgroundResource(DrawableRes.in_call_loudspeaker_on);
            } else {
                CallActivity.loudspeakerButton.setBackgroundResource(DrawableRes.in_call_loudspeaker_off);
            }
        }

        // chronometer is bound here, so handlers that start it see null until this has run.
        CallActivity.chronometer = (Chronometer) findViewById(IdRes.chrono);

        // showStatus is false, so the opening balance never takes the out-of-credit path.
        if (AppState.AppSettings.showCharges) {
            if (AppState.NumberFormatter.isPrepaid()) {
                updateBalance(Session.getBalance(AppState.NumberFormatter.getBillingNumber()) / 100.0F, 0.0, false, 0L);
            } else {
                updateBalance(AppState.AppSettings.getBalance(), 0.0, false, 0L);
            }
        } else {
            showDataUsage(0);
        }

        // Restarts the timer from the call's start when the screen returns to a connected call.
        if (currentCall != null && currentCall.callStartMillis > 0L) {
            startCallTimer(currentCall.callStartMillis);
        }

        if (ConversationRecord.isGroup(AppState.NumberFormatter.getConversationNumber())) {
            clientJoinConferenceButton.setBackgroundResource(DrawableRes.in_call_participants_active);
        } else {
            clientJoinConferenceButton.setBackgroundResource(DrawableRes.in_call_participants);
        }
    }

    /**
     * Ignored after callEnded; otherwise it acts as showCallFailed, setting state 3 as well.
     */
    public static void showNumberIfIdle(String number, boolean counting) {
        if (callEnded) {
            return;
        }

        showCallFailed(number, counting);
    }

    /**
     * Like showCallFailed, but without clearing the status, hiding controls or changing the call
     * state.
     */
    public static void showStatusMessage(String error, boolean callInProgress) {
        Message m = new Message();
        m.obj = error;
        numberUpdateHandler.sendMessage(m);
        CallActivity.durationClearHandler.sendMessage(new Message());

        if (!callInProgress) {
            if (error.equals(busyErrorText)) {
                playBusyTone(true);
            } else {
                playBusyTone(false);
            }
        }
    }
}
