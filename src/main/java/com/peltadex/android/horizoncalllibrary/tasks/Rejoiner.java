package com.peltadex.android.horizoncalllibrary.tasks;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.CallerRole;
import com.peltadex.android.horizoncalllibrary.Participant;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.ResponseReader.EncryptionKeyManager;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.QualityProfile;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.RegistrationClient;
import com.peltadex.android.horizoncalllibrary.manager.UdpConnection;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.network.TransmutationOptions;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.voicemail.PlaybackTaskParams;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncall.protocol.Contact;
import com.peltadex.android.horizoncalllibrary.protocol.CodecQuality;
import com.peltadex.android.horizoncalllibrary.protocol.MetaCode;
import com.peltadex.android.horizoncalllibrary.reply.NodeResponse;
import com.peltadex.android.horizoncalllibrary.reply.RejoinChecker;
import com.peltadex.android.horizoncalllibrary.reply.ReplyCallback;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.reply.UdpDetails;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.CallRecord;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.Speex;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.support.ThresholdTimer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings({ "static-access", "unused" })
public class Rejoiner extends ExecutorCompatTask {
	
	// Message id for the delayed off-net prompt on promptHandler; scheduleOffnetPrompt and
	// cancelOffnetPrompt both remove pending messages by this id, so at most one prompt waits at a
	// time.
	private static final int OFFNET_PROMPT_ID = 1000011;
	
	// Units charged for the latest billing interval, set by updateUnits; "UpdateUnits" shows it
	// truncated to five decimals and then rounded up to two.
	protected float intervalUnits;
	// totalUnits rounded up to two decimals, the figure the balance display receives.
	protected float displayUnits;
	// Balance at call start in account units; sponsor credit arrives in hundredths and is divided
	// by 100 before it lands here.
	public float startingCredit;
	protected String startTimeText;
	
	/* Packet / Buffer Sizes & Counts */
	private static int frameCounter = 0;
	// Header bytes added to every datagram counted by addSent and addReceived, so data-usage
	// totals include per-packet overhead as well as payload.
	protected final int udpHeaderSize = 28;
	// Largest decrypted payload length seen on a secure call.
	private static int maxPayloadLength = 0;
	// Set once billing has begun; a START_COUNTING meta only starts counting while this is still
	// false, so repeated codes start it once.
	private boolean timerStarted;
	// Call phase: initCall sets 0, placeCall 1 while calling, runCall 2 once connected and 3 in
	// its finally block; isActive tests for 2.
	protected int callState;
	
	/* Call Context */
	private boolean videoEnabled = false;
	// Caller-id type taken from the node's UdpDetails after a successful reserve.
	private byte cidType = 0x00;
	// Role in the call; getRoleCode maps Caller to 0 and Callee to 1, sendInitPacket sends the
	// same role byte, and only the Caller votes on automatic quality changes.
	private CallerRole direction = CallerRole.Caller;
	// Local hold, set when the phone rings for a GSM call; while it or remoteHold is set the loop
	// sends no audio.
	protected boolean callHeld = false;
	// Hold requested by the peer through a STAND_BY meta; the next audio packet from the peer
	// clears it through onPhoneIdle.
	protected boolean remoteHold = false;
	// Decides whether startUnitTimer starts billing; placeCall replaces it with the node's
	// start-charging-immediately flag, and a later START_COUNTING meta turns it on.
	protected boolean chargeStarted = true;
	// Recomputed by updateSecureState; when set, outgoing payloads are encrypted and incoming ones
	// decrypted with the participants' group keys, and the call is left out of the call records at
	// the end.
	protected boolean secureCall = false;
	protected CallActivity callActivity;
	// True only from the dialled-call constructor; it selects placeCall, dialled rates, the init
	// packet's role byte and logging through AppContext.logCall.
	private final boolean dialled;
	protected CallType callLogType;
	protected String dialedNumber;
	protected int dialedFlags;
	// Reason handed to AppContext.logCall; each ending path overwrites it, so the last writer
	// before finishCall wins.
	protected String endReason;
	private ReplyCallback replyCallback;
	
	/* Error / Termination Handlers */
	protected boolean stopRequested = false;
	
	/* Options, Settings, Prompts */
	protected boolean ringbackEnabled = true;
	// Together with ringbackEnabled, gates scheduleOffnetPrompt.
	protected boolean offnetPromptAllowed = false;
	// Read from settings in initCall and passed to every codec call in encodeFrame.
	protected boolean echoCancel = false;
	
	/* Socket / Packet Handlers */
	DatagramPacket incomingPacket;
	// Receives the datagrams that drop-test mode consumes with receiveDiscarded; these never reach
	// handleIncomingPacket.
	DatagramPacket periodicPacket;
	// Null before runCall opens it and after finishCall closes it; a successful rejoin swaps in a
	// new connection, so the background senders re-check it for null before use.
	protected UdpConnection udpConnection = null;
	
	/* Main Loop Timers */
	protected double tickCount = 0;
	// accumulateUnits adds the current dialled rate here once per loop second, alongside
	// tickCount.
	protected double rateSum = 0;
	// Wall-clock time at the start of the current loop pass, shared by the hold stats interval,
	// the per-second accumulation and the buffer-adjust timing in playFrame.
	private static long loopTimestamp;
	
	/* Call Timer / Billing Controls */
	protected Timer unitTimer = new Timer();
	// Created by initAudioTrack; playFrame writes one 320-byte frame per pass to it, and
	// releasePlayer stops and nulls it.
	protected AudioTrack audioTrack = null;
	// Running charge for the call, truncated to five decimals after each interval; finishCall
	// consumes it rounded up to two decimals, and runCall stores it in hundredths.
	public float totalUnits = 0;
	public float remainingSponsorCredit = 0;
	// elapsedRealtime when billing started; 0 means billing never started, in which case reported
	// durations come out as 0.
	public long callStartMillis = 0;
	// Time the first tickUnits call took inside startUnitTimer.
	protected long startOffsetMillis = 0;
	// Passed to AppContext.logCall for dialled calls and then cleared; placeCall fills it from the
	// current call's sponsor when the call is sponsored.
	protected long sponsorBalance = 0;
	protected boolean sponsored = false;
	// First billing interval in seconds, loaded from the account in initCall; the first charge
	// covers this span.
	protected static int initialIntervalSec = 1;
	// Later billing interval in seconds; after the first span the Timer charges once per interval.
	protected static int intervalSec = 1;
	// While on hold, one stand-by or keep-alive goes out per this many milliseconds, measured
	// against lastStatsMillis.
	protected static long statsIntervalMillis = 5000;
	protected static long lastStatsMillis = System.currentTimeMillis();
	
	/* Codec */
	protected Speex speex = new Speex();
	// Started when a receive finds nothing and stopped when a packet arrives; once it reports
	// elapsed, the call ends as CallDropped.
	protected ThresholdTimer silenceTimer = new ThresholdTimer(30000);
	// Current quality level, static and shared with the UI; it selects the charge rates and the
	// Speex setting, and incoming quality metas overwrite it.
	public static int quality;
	// Quality at call start; finishCall writes it back to settings when the call ended at the
	// highest level or after automatic switching.
	private static int initialQuality;
	// Set by lowerQuality and raiseQuality so finishCall knows to restore the stored quality.
	private static boolean qualityChanged = false;
	
	/* Audio Buffers */
	protected static byte[] micBuffer = new byte[320];
	// Holds the outgoing datagram: the codec's encoded frame, grown in place with a
	// length-prefixed video frame, or replaced by its encrypted form before sending.
	protected static byte[] sendBuffer = new byte[32766];
	// Five decoded 320-byte frames, one per playbackIndex slot, that playFrame writes from at
	// offset playbackIndex * 320.
	protected static byte[] playbackBuffer = new byte[1600];
	protected static byte[] referenceBuffer = new byte[320];
	protected static byte[] silenceBuffer = new byte[320];
	protected static byte[] scratchBuffer = new byte[1600];
	// Zero-filled by initCall; only its first keepAliveLength bytes are sent, both during hold and
	// at the start of a silent (DTX) stretch.
	protected static byte[] keepAlivePacket = new byte[229];
	// Length of a keep-alive; received datagrams of this length skip decryption and video handling
	// in handleIncomingPacket.
	protected static int keepAliveLength = 4;
	protected static int resetCounter = 0;
	
	/* Low Latency Playback */
	protected static volatile boolean lowLatencySupported = false;
	// detectLowLatency clears these three values, so initAudioTrack and playFrame take the
	// AudioTrack path.
	protected static volatile int nativeSampleRate = 0;
	protected static volatile int nativeFramesPerBuffer = 0;
	// Minimum AudioRecord and AudioTrack buffer sizes from the platform, replaced by fixed floors
	// when under 800 bytes, which also covers negative error results.
	private static int minRecordBuffer = -1;
	private static int minPlayBuffer = -1;
	
	/* Mic Recording */
	public static AudioRecord audioRecord = null;
	// True while a recording writer thread drains its queue, so each stream starts at most one
	// writer at a time; the writer clears the flag as it exits.
	private volatile boolean micRecording = false;
	private volatile boolean speakerRecording = false;
	// Built once per instance by getRecordingPath and reused for every frame after that.
	private String recordingPath = "";
	// Guards audioRecord and recordingPath between the call loop, the phone-state receiver and
	// cleanup, so a read never meets a recorder that is being released.
	private static final Object stateLock = new Object();
	
	/* Video Handshake */
	private boolean videoHandshakeSent = false;
	// Makes the VIDEO_SUPPORTED meta act only once per call.
	private boolean videoMetaHandled = false;
	// Registered in initCall and unregistered in finishCall; a ringing phone puts the call on
	// local hold and releases the mic, and a return to idle resumes it.
	private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
				String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
					onPhoneRinging();
				} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
					onPhoneIdle();
				}
			}
		}
	};
	
	/* Monitors & Cleanup */
	private long lastChangeMillis = 0;
	
	/* Packet Timers / Counters */
	protected int syncCounter = 0;
	// Count of meta messages sent: one per send, three for a hang-up and twenty per stand-by.
	protected int eventCount = 0;
	protected int bufferRetries = 0;

	/* Diagnostic Stats */
	public int bytesSent = 0;
	// bytesReceived and bytesSent each include header overhead; their sum is the data usage shown
	// when the call is not charged.
	public int bytesReceived = 0;
	// Drop-test switch; with DropNPacket set to N above 0, receivePackets discards every Nth
	// datagram.
	public static boolean dropPacketsMode = false;
	
	/* Incoming Packet Handler */
	protected boolean initialSilence = false;
	// Datagrams received so far, including discarded ones; drop-test mode takes it modulo N.
	private int receiveCount = 0;
	// Packets held in the jitter buffer: handleIncomingPacket adds one per stored audio packet,
	// and dropBufferedFrame removes one as each packet is used up.
	private static int packetsReceived;
	// Frames waiting to be played: each stored packet adds five, each played frame removes one.
	private static int bufferedUnits;
	private static volatile int videoBufferCount = 0;
	
	/* Outgoing Packet Handler */
	protected int encodedLength = 0;
	
	/* Audio Decoding */
	protected int frameIndex = 0;
	// Which of the five decoded frames is current; encodeFrame advances it 0 to 4 and wraps, so
	// one packet is played over five passes.
	protected int playbackIndex = 0;
	// Set when no packet has been buffered yet; with initialSilence and a minBuffer of 0 it keeps
	// playback off until real audio arrives.
	protected boolean waitingForStart = false;
	// Recomputed after each drain: true once more than minBuffer packets are held, false whenever
	// none are.
	protected boolean playbackReady = false;
	
	// How many silent frames in a row may go unsent after a keep-alive before one is sent anyway.
	private int dtxSkipLimit = Settings2.getInt(SettingKey.DtxSkip);
	private int skipCount = 0;
	private boolean skipStarted = false;
	// Automatic quality switching needs both settings on, and applies only to the Caller role.
	private boolean allowAutoQuality = Settings2.getBoolean(SettingKey.AllowAutomaticQualitySwitching);
	private boolean autoQualityEnabled = Settings2.getBoolean(SettingKey.EnableAutomaticQualitySwitching);
	// Net vote from loss reports: +1 for a lossy report or each missed report, -1 for a clean one;
	// reaching +2 or -2 moves the quality one step and resets it to zero.
	private int qualityVotes = 0;
	// Loss reports counted so far, including reports inferred as missed; compared with the peer's
	// own count to detect gaps.
	private int controlPacketCount = 0;
	// Loss percentage per report, with negatives recorded as 0; runCall averages them into
	// Session.averagePacketLoss at the end.
	private ArrayList<Float> lossSamples = new ArrayList<Float>();

	/* Jitter Buffer */
	protected byte[][] jitterBuffer = new byte[18][229];
	// The jitter buffer is a ring of 18 slots; the write index moves as audio packets arrive and
	// the read index moves in dropBufferedFrame, both wrapping from 17 back to 0.
	protected int jitterReadIndex = 0;
	protected int jitterWriteIndex = 0;
	
	// Defaults restored to minBuffer and minBufferLimit by initCall at the start of each call.
	protected static int defaultMinBuffer = 1;
	protected static int defaultMinBufferLimit = 2;
	// Playback starts once packetsReceived exceeds this, so a value of 1 needs two packets
	// buffered.
	protected static int minBuffer = Rejoiner.defaultMinBuffer;
	protected static int minBufferLimit = Rejoiner.defaultMinBufferLimit;
	
	// Lowest packet count seen since the last adjustBuffer, starting at the ring's capacity of 18;
	// adjustBuffer uses it to drop packets that were never needed.
	protected int minPacketsInBuffer = 18;
	// Lowest frame count seen in the same window, starting at 90 (18 packets of five frames).
	protected int bufferedUnitsLimit = minPacketsInBuffer * 5;
	
	// adjustBuffer runs at most once per six seconds, timed from lastAdjustMillis.
	long adjustIntervalMillis = 6 * 1000;
	long lastAdjustMillis = System.currentTimeMillis();
	
	// Any message delivered to this handler shows the off-net prompt; only scheduleOffnetPrompt
	// posts to it.
	protected final Handler promptHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CallActivity.showOffnetPrompt();
		}
	};
	
	// Set by requestRejoin, or by the outbound constructor; receivePackets attempts a rejoin when
	// it and rejoinAllowed are both set, then clears it whatever the result.
	protected static volatile boolean rejoinPending;
	protected static volatile boolean rejoinAllowed;
	// True when the call is not charged; the UI then shows data usage instead of units, and the
	// unit timer ticks every second.
	public static boolean dataDisplay;
	
	// Outbound instances keep the role they were given and rejoin with the current call's own
	// conversation id, gateway and node.
	private final boolean outbound;
	
	private final boolean secureAllowed = Settings2.getBoolean(SettingKey.AllowSecureCalls);
	// Frames waiting for the mic and speaker recording writers; recordMic and recordSpeaker offer
	// 320-byte copies, and the writer threads poll them.
	private ConcurrentLinkedQueue<ByteBuffer> micQueue;
	private ConcurrentLinkedQueue<ByteBuffer> speakerQueue;
	
	/* Context & Resource Handlers */
	protected static VoicemailPlayer tonePlayer;
	// Created lazily by initSoundPool and released by stopTones; any code that plays from it
	// re-creates it when it is null.
	protected static SoundPool soundPool;
	protected static MediaPlayer mediaPlayer = new MediaPlayer();
	// Serializes creating, starting and releasing the tone players among the call loop, the
	// ringing thread and the UI.
	private static final Object toneLock = new Object();
	protected static int soundLoadPriority = 1;
	// Sound ids come from load in initSoundPool; the stream ids below come from play and are what
	// stop takes.
	protected static int busyToneSoundId;
	protected static int voiceQualitySoundId;
	protected static int busyToneStreamId;
	protected static int holdToneStreamId;
	
	// Lists of outgoing video buffers; sendFrame takes one list per datagram, and the list is
	// cleared whenever it holds more than ten.
	private static final ConcurrentLinkedQueue<List<ByteBuffer>> outgoingVideoQueue = 
			new ConcurrentLinkedQueue<List<ByteBuffer>>();
	// Incoming video frames, with EMPTY_BUFFER entries as frame markers, read by
	// pollPlaybackBuffer.
	private static final ConcurrentLinkedQueue<ByteBuffer> playbackQueue = 
			new ConcurrentLinkedQueue<ByteBuffer>();
	
	private static String TAG = Rejoiner.class.getName();
	// sessionActive is cleared by the constructors and after each rejoin attempt.
	private static volatile boolean sessionActive = false;
	// playCustomTone only plays while this is set; stopTones clears it, and the constructors set
	// it again for the next call.
	private static volatile boolean tonesEnabled = true;
	
	// Zero-length marker placed in playbackQueue between images and before a new video frame
	// sequence.
	public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
	
	// Set to 1 by initCall for each call.
	protected static int levelK;
	protected static int levelL;
	protected static int levelM;

	/* Call Context */
	protected boolean isDialled() { return dialled; }
	public byte getCidType() { return cidType; }
	public CallType getCallLogType() { return callLogType; }
	public ReplyCallback getReplyCallback() { return replyCallback; }
	// The same 0 or 1 role byte that sendInitPacket puts after the channel id.
	public byte getRoleCode() { return direction == CallerRole.Caller ? (byte) 0 : (byte) 1; }
	public static void setSessionActive(boolean active) { sessionActive = active; }
	public static boolean isSessionActive() { return sessionActive; }
	
	/* Sound Pool Control Methods */
	private static void initSoundPool() { 
		// A five-stream pool on the music stream; both tones load at soundLoadPriority, and the
		// busy tone is given full volume on both channels.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		busyToneSoundId = soundPool.load(Session.getContext(), ResourceIds.RawRes.signal_warning, soundLoadPriority);
		voiceQualitySoundId = soundPool.load(Session.getContext(), ResourceIds.RawRes.voice_quality, soundLoadPriority);
		soundPool.setVolume(busyToneSoundId, 1.0f, 1.0f);
	}
	
	// Only starts billing when chargeStarted is set; the first tickUnits charges the first
	// interval at once, and in data mode a second task ticks every second from now, otherwise the
	// Timer's first tick comes after initialIntervalSec and then every intervalSec.
	private void startUnitTimer() { 
		if (chargeStarted) {
			timerStarted = true;
			callStartMillis = SystemClock.elapsedRealtime();
			this.publishProgress(new String[] { "StartTimer" });
			tickUnits();
			startOffsetMillis = SystemClock.elapsedRealtime() - callStartMillis;
			if (dataDisplay) {
				unitTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() { tickUnits(); }
				}, 0, (1 * 1000));
			} else {
				unitTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() { tickUnits(); }
				}, (initialIntervalSec * 1000), (intervalSec * 1000));
			}
		}
	}
	
	/////////////////////////////////
	/* Low Latency Playback */
	/////////////////////////////////
	
	@SuppressLint("NewApi")
	private void detectLowLatency() {
		// Clears the low-latency parameters and logs them, leaving playback on the AudioTrack.
		nativeFramesPerBuffer = 0;
		nativeSampleRate = 0;
		lowLatencySupported = false;
		Session.logDebug(TAG, "determineLowLatencyParameters(): nativeSampleRate==" + nativeSampleRate 
				+ ", nativeFramesPerBuffer==" + nativeFramesPerBuffer);         
	}
	
	// After 500 ms on a one-thread scheduler, devices flagged by DeviceQuirks.needsUnmutedMic are
	// unmuted, moved to in-communication mode and raised by 20 volume steps; shutdown still lets
	// the delayed task run, and the thread ends after it.
	private void scheduleMicReset() {            
		ScheduledExecutorService eService = Executors.newScheduledThreadPool(1);                    
		eService.schedule(new Runnable() {
			private final AudioManager am = Session.audioManager;
			@Override
			@SuppressLint("InlinedApi")
			public void run() {
				if (DeviceQuirks.needsUnmutedMic()) {
					am.setMicrophoneMute(false);
					am.setMode(AudioManager.MODE_IN_COMMUNICATION);
					am.setMicrophoneMute(false);                            
					// Raising past the maximum leaves the volume at its maximum, so 20 steps reach
					// the top from any lower index on streams with up to 20 steps.
					for (int i = 0; i < 20; i++) {
						am.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, 0);
					}
				}
			}
		}, 500 , TimeUnit.MILLISECONDS);            
		eService.shutdown();
	}
	
	// Builds the path once per instance: the recording directory, the formatted number without a
	// leading "00", an underscore and a timestamp, so "0012345" becomes "12345_<stamp>"; recordMic
	// and recordSpeaker create it as a directory and write into it.
	private String getRecordingPath() {
		synchronized (stateLock) {
			if (StringUtils.isEmpty(recordingPath)) {
				String receiver = AppState.currentCall.formatNumber(AppState.currentCall.getNumber());				
				Calendar callCal = Calendar.getInstance();
				String timestamp = DateFormatter.formatFileStamp(callCal);
				String des = receiver.startsWith("00") ?
						receiver.replaceFirst("00", "") : receiver;
				recordingPath = StoragePaths.recordingDirectory + des + "_" + timestamp;
				new File(recordingPath);
				
				return recordingPath;
			} else {
				return recordingPath;
			}
		}
	}
	
	// Quality 0 and 1 have their own dialled rates, and any other level uses the default rate;
	// getReceivedRate below follows the same rule for received calls.
	private static float getDialledRate() {
		return quality == 0 ? Session.dialledRateQuality0 : 
			quality == 1 ? Session.dialledRateQuality1 : 
				Session.dialledRateDefault;
	}
	
	private static float getReceivedRate() {
		return quality == 0 ? Session.receivedRateQuality0 : 
			quality == 1 ? Session.receivedRateQuality1 : 
				Session.receivedRateDefault;
	}
	
	// A 200 ms buzz that marks an automatic quality step; failures are logged and ignored.
	private void vibrate() {
		try {
			Vibrator v = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(200);
		} catch (Exception e) {
			Session.logError(TAG, "Exception notifying with vibration", e);
		}
	}
	
	// Stops the track only if it is not already stopped, releases it and nulls the field, so
	// repeat calls do nothing.
	private void releasePlayer() {
		if (audioTrack != null) {
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				audioTrack.stop();
			}
			audioTrack.release(); 
			audioTrack = null;
		}
	}
	
	// Releases under stateLock so captureMic, which reads under the same lock and re-checks for
	// null, never reads from a recorder being torn down.
	private void releaseMic() {
		try {
			synchronized (stateLock) {
			if (audioRecord != null) {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) 
					audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
			}
		} catch (NullPointerException e) {
			Session.logDebug(TAG, "NPE releasing the mic! " + e);
		} 
	}
	
	// Goes through the float's decimal string so the cut happens on the printed digits; ROUND_DOWN
	// truncates toward zero, so 0.1234567 becomes 0.12345.
	public static float round5(float value) {
		BigDecimal bd = new BigDecimal(Float.toString(value));
		bd = bd.setScale(5, BigDecimal.ROUND_DOWN);
		return bd.floatValue();
	}
	
	// The first byte of a 229-byte datagram selects the action: codes up to QUALITY_LIMIT are the
	// peer's quality, codes up to RESERVED_LIMIT are ignored, and the remaining named codes each
	// have their own branch; data is the whole datagram, so payload fields are read after skipping
	// that byte.
	private void handleMeta(byte b, byte[] data) {
		Session.logDebug(TAG, "Received meta packet " + b);
		int action = DateFormatter.toUnsignedInt(b);
		// The peer's quality is applied to the encoder here, and "ProcessMeta" makes it the local
		// quality and updates the icon.
		if (action <= MetaCode.QUALITY_LIMIT) {                
			if (speex != null) {
				applyQuality(action);
				this.publishProgress(new String[] { "ProcessMeta", Integer.toString(action) });
			}                
		} else if (action <= MetaCode.RESERVED_LIMIT) {
			noopMeta(action);
		} else if (action == MetaCode.CONTROL_STATS) {
			int oldRC = udpConnection.getReceivedCount();
			udpConnection.setReceivedCount(0);
			ByteBuffer buff = ByteBuffer.wrap(data);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			int packetsSent = buff.getInt();
			int packetsReceivedCtrl = buff.getInt();
			byte timeframe = buff.get();
			int numberSent = buff.getInt();
			int keepAlivesSent = buff.getInt();
			Session.logDebug(TAG, "Contrl Packet: " + packetsSent + "," + packetsReceivedCtrl + "," + timeframe + "," + numberSent + "," + keepAlivesSent);
			controlPacketCount++;
			// Total sent divided by per-report count gives how many reports the peer has sent;
			// subtracting those counted here gives missed reports, so 200 / 50 = 4 against a count
			// of 3 means one was missed.
			int droppedPackets = (numberSent/packetsSent) - controlPacketCount;
			float dropRate;
			if (droppedPackets > 0) {
				// When reports were missed, the received count spans that many periods plus one:
				// 90 received against 50 per period and one missed gives 100 - 90 / 100 * 100 =
				// 10% loss, and each missed report adds a sample and a vote at that rate.
				dropRate = 100.0f - (float) oldRC / (packetsSent * (droppedPackets + 1)) * 100.0f;
				for(int i = 0; i < droppedPackets; i++) {
					controlPacketCount++;
					if (dropRate > 0) {
						lossSamples.add(dropRate);
					} else {
						lossSamples.add(0.0f);
					}
					qualityVotes++;
				}
				Session.logDebug(TAG, "Previous " + droppedPackets + " Control Packet(s) dropped.");				
			} else {
				// With no gap the loss is against one period, so 45 received of 50 gives 10%.
				dropRate = 100.0f - (float) oldRC / packetsSent * 100.0f;
			}
			Session.logDebug(TAG, "Rxd since last control packet Rxd: " + oldRC);
			Session.logDebug(TAG, "Rxd loss: " + dropRate + "%");
			// A negative figure, meaning more arrived than the peer counted, is stored as zero
			// loss.
			if (dropRate > 0) {
				lossSamples.add(dropRate);
			} else {
				lossSamples.add(0.0f);
			}
			// Only the Caller votes, and only with both quality settings on; the threshold is
			// re-read on each report, so a settings change applies to the next one.
			if (allowAutoQuality && autoQualityEnabled && this.direction == CallerRole.Caller) {				
				int threshold = Settings2.getInt(SettingKey.Quality_Switch_Threshold);
				if (dropRate > threshold) {									
					qualityVotes++;					
				} else {
					qualityVotes--;
				}

				// Two net lossy reports lower quality one step and two net clean ones raise it;
				// with a threshold of 10, reports of 12% and 15% reach +2 and call lowerQuality.
				if (qualityVotes >= 2) {
					lowerQuality();
					qualityVotes = 0;
				} else if (qualityVotes <= - 2) {
					raiseQuality();
					qualityVotes = 0;
				}
			}
		} else if ((action == MetaCode.OUT_OF_CREDIT)) {
			stopRequested = true;                
			this.publishProgress(new String[] { Strings.outOfCreditMessage });
		} else if (action == MetaCode.START_COUNTING) {
			Session.logDebug(TAG, "StartCounting Received.  countingStarted: " + timerStarted);
			if (!timerStarted) {
				chargeStarted = true;
				this.publishProgress(new String[] { "StartCounting" });
				timerStarted = true;
			}  
		} else if (action == MetaCode.STAND_BY) {
			/* Hold request from the remote side */
			Session.logDebug(TAG, "StandBy Received");
			// The UI plays the hold tone and shows the hold text; the loop then only sends a
			// keep-alive every five seconds until audio arrives again.
			this.publishProgress(new String[] { "HoldCall" });
			remoteHold = true;                   
		}  else if (action == MetaCode.BUSY) {
			this.endReason = "Busy";
			stopRequested = true;                
			this.publishProgress(new String[] { CallActivity.busyErrorText });
		} else if (action == MetaCode.HANG_UP) {			
			ByteBuffer buff = ByteBuffer.wrap(data);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			long conferenceId = buff.getLong();
			long callTime = buff.getLong();
			float callUnits = buff.getFloat();
			if (callTime > 0) {
				CallActivity.reportCallStats(callTime, conferenceId, callUnits);
				this.endReason = "CallEndStartConference";
				this.stopRequested = true;
				this.publishProgress(new String[] { CallActivity.callEndedText });
			} else {
				this.endReason = "CalleeHangUp";
				this.stopRequested = true;                    
				this.publishProgress(new String[] { CallActivity.callEndedText });
				if (callActivity != null) {
					callActivity.closeActivity();
				}            		
			}
		} else if (action == MetaCode.VIDEO_SUPPORTED) {
			if (!videoMetaHandled && Build.VERSION.SDK_INT > 16) {
				videoMetaHandled = true;
				if (callActivity.isWifiConnected() && videoMetaHandled) {
					// Switch to the highest quality
					CallActivity.videoQualitySettings = QualityProfile.useDefault();
					this.changeQuality(MetaCode.QUALITY_HIGHEST);
				}
			}
		}
	}
	
	// Codes in the reserved range land here and cause no action.
	private void noopMeta(int action) {
		
	}
	
	// Works only while recording is both enabled and switched on; each call queues one 320-byte
	// frame, and the first call starts a writer thread that appends the frames as raw PCM to
	// record_player.pcm.
	private void recordSpeaker(final int offset, final boolean silence, final String dir) {
		if (Settings2.getBoolean(SettingKey.RecordingEnabled) && Settings2.getBoolean(SettingKey.IsRecording)) {
			File directory = new File(dir);
			if (!directory.exists())
				directory.mkdirs();			
			final byte[] recSrcBuff = new byte[320];
			if (silence) {
				speakerQueue.offer(ByteBuffer.wrap(silenceBuffer));
			} else {
				// Copied because the next codec pass overwrites playbackBuffer before the writer
				// thread reaches this frame.
				System.arraycopy(playbackBuffer, offset, recSrcBuff, 0, 320);
				speakerQueue.offer(ByteBuffer.wrap(recSrcBuff));
			}
			if (!speakerRecording) {
				speakerRecording = true;
				// Shutting the single-thread executor down right after submitting still runs the
				// task; its thread ends when the writer loop does.
				ExecutorService ser = Executors.newSingleThreadExecutor();
				ser.execute(new Runnable() {
					@Override
					public void run() {
						FileOutputStream os = null;							
						try {
							os = new FileOutputStream(dir + "/record_player.pcm");
						} catch (FileNotFoundException e) {
							Session.logDebug(TAG, "File Not Found. " + 
									dir + "/record_player.pcm, " + e.getMessage());
						}
						Session.logDebug(TAG, "Recording Call to " + dir);
						// The writer keeps draining while frames remain or recording is on,
						// sleeping one second when the queue is empty, so it exits only after
						// IsRecording is cleared and the queue is empty; if the file failed to
						// open, each write fails and is logged while the queue still drains.
						while(!speakerQueue.isEmpty() || Settings2.getBoolean(SettingKey.IsRecording)) {
							ByteBuffer temp = speakerQueue.poll();
							if (null == temp) {
								// Not Yet Available
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
								continue;
							} else {
								temp.array();
								try {
									os.write(temp.array(), 0, 320);                                
								} catch (Exception e) {
									Session.logDebug(TAG, "Error writing to. " + 
											dir + "/record_player.pcm, " + e.getMessage());
								}
							}
						}
						if (null != os) {
							try {
								os.close();
							} catch (IOException e) {
								Session.logDebug(TAG, "Error closing. " + 
										dir + "/record_player.pcm, " + e.getMessage());
							}
						}
						// Clearing the flag lets a later frame start a fresh writer.
						speakerRecording = false;
					}
				});
				ser.shutdown();
			}
		}
	}
	
	// True when the call is not charged: a dialled free call, a dialled call whose rate at the
	// current quality is zero, an account with charging off, or a received call that is not
	// charged.
	public static boolean computeDataDisplay(final boolean dialled) {
		return (
				(dialled && AppState.currentCall.freeCall)
				|| (dialled && (Rejoiner.getDialledRate() == 0.0))
				|| (!AppState.account.chargingEnabled)
				|| (!dialled && !AppState.account.isReceivedCallCharged())
				);
	}
	
	// Rounds up at two decimals through the decimal string, so 1.231 becomes 1.24; units are never
	// shown or consumed below the computed amount.
	public static float round2(float value) {
		BigDecimal bd = new BigDecimal(Float.toString(value));
		bd = bd.setScale(2, BigDecimal.ROUND_CEILING);
		return bd.floatValue();
	}
	
	// Stops every tone first, then loops an .mp3 through MediaPlayer on the voice-call stream or
	// plays an .spx through VoicemailPlayer; any other extension only stops the tones, and nothing
	// plays while tonesEnabled is false on entry.
	public static void playCustomTone(String uri) {
		Session.logDebug(TAG, "Will attempt to play custom progress media: " + uri);
		if (tonesEnabled) {   
			try {	            
				stopTones();
				if (uri.endsWith(".mp3")) {	            
					final Uri media = Uri.parse(uri);
					synchronized (toneLock) {
						// stopTones has just cleared the flag, so it is set again for the tone
						// being started.
						tonesEnabled = true;
						mediaPlayer = new MediaPlayer();
						if (mediaPlayer != null) {	
							mediaPlayer.release();
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							mediaPlayer.setDataSource(Session.getContext(), media);
							mediaPlayer.prepare();
							mediaPlayer.setLooping(true);
							mediaPlayer.start();
						}
					}
				}  else if (uri.endsWith(".spx")) {
					synchronized (toneLock) {
						tonesEnabled = true;
						tonePlayer = new VoicemailPlayer(-1, 1, false, 0, uri);
						tonePlayer.Execute(new PlaybackTaskParams[0]);
					}
				}
			} catch (IllegalArgumentException e) {
				Session.logError(TAG, "PlayCustomCallTone Exception", e);
			} catch (SecurityException e) {
				Session.logError(TAG, "PlayCustomCallTone Exception", e);
			} catch (IllegalStateException e) {
				Session.logError(TAG, "PlayCustomCallTone Exception", e);
			} catch (IOException e) {
				Session.logError(TAG, "PlayCustomCallTone Exception", e);
			}
		}
	}
	
	// Runs on every loop pass but re-evaluates at most every 500 ms after the first call; the call
	// is secure when the service type starts with "VP-SEC" or the number is marked secure, and the
	// setting allows it, and only a change of state touches the UI.
	private void updateSecureState(String receiver) {
		Date now = new Date();
		long millis = now.getTime();
		if (lastChangeMillis == 0) {
			lastChangeMillis = millis;
		}
		if ((lastChangeMillis == millis)
				|| (millis - lastChangeMillis > 500)) {				
			boolean prevSecureState = secureCall;
			secureCall = ((AppState.currentCall.getServiceType().startsWith("VP-SEC")
					|| Session.isSecureNumber(receiver)) && secureAllowed);
			if(secureCall == true && prevSecureState == false) {				
				callActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CallActivity.setSecureCallVisible(secureCall);
					}
				});
				CallActivity.updateSecureIndicator();
			} else if(secureCall == false && prevSecureState == true) {
				callActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CallActivity.setSecureCallVisible(secureCall);
					}
				});
				CallActivity.updateSecureIndicator();
			}
			lastChangeMillis = (new Date()).getTime();

		}
	}
	
	// Mirrors recordSpeaker for the microphone: each call queues a copy of the frame just read,
	// and one writer thread appends the frames to record_mic.pcm until recording stops and the
	// queue is empty.
	private void recordMic(final String dir) {
		if (Settings2.getBoolean(SettingKey.RecordingEnabled) && Settings2.getBoolean(SettingKey.IsRecording)) {
			File directory = new File(dir);
			if (!directory.exists())
				directory.mkdirs();			
			final byte[] recSrcBuff = new byte[320];
			System.arraycopy(micBuffer, 0, recSrcBuff, 0, 320);
			micQueue.offer(ByteBuffer.wrap(recSrcBuff));	
			if (!micRecording) {
				micRecording = true;
				ExecutorService ser = Executors.newSingleThreadExecutor();
				ser.execute(new Runnable() {
					@Override
					public void run() {
						FileOutputStream os = null;							
						try {
							os = new FileOutputStream(dir + "/record_mic.pcm");
						} catch (FileNotFoundException e) {
							Session.logDebug(TAG, "File Not Found. " + 
									dir + "/record_mic.pcm, " + e.getMessage());
						}
						Session.logDebug(TAG, "Recording Call to " + dir);						
						while(!micQueue.isEmpty() || Settings2.getBoolean(SettingKey.IsRecording)) {
							ByteBuffer temp = micQueue.poll();
							if (null == temp) {
								// Not Yet Available
								try {	
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
								continue;
							} else {
								temp.array();
								try {
									os.write(temp.array(), 0, 320);                                
								} catch (Exception e) {
									Session.logDebug(TAG, "Error writing to. " + 
											dir + "/record_mic.pcm, " + e.getMessage());
								}
							}
						}
						if (null != os) {
							try {
								os.close();
							} catch (IOException e) {
								Session.logDebug(TAG, "Error closing. " + 
										dir + "/record_mic.pcm, " + e.getMessage());
							}
						}
						micRecording = false;
					}
				});
				ser.shutdown();
			}
		}
	}
	
	// Opens an 8 kHz mono 16-bit recorder; the buffer size is the platform minimum, or 2240 bytes
	// when that minimum is under 800, and each audio source from VOICE_COMMUNICATION down to
	// DEFAULT is tried in turn, failed ones released, until one initializes and starts recording.
	public static boolean initAudioRecord() {
		minRecordBuffer = AudioRecord.getMinBufferSize(
				8000, 
				AudioFormat.CHANNEL_IN_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		if (minRecordBuffer < 800)
			minRecordBuffer = 2240;
		for (int id = MediaRecorder.AudioSource.VOICE_COMMUNICATION; id >= MediaRecorder.AudioSource.DEFAULT; id--) {
			audioRecord = new AudioRecord(id, 
					8000, 
					AudioFormat.CHANNEL_IN_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					minRecordBuffer);		
			//the audio record could not be initialized
			if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				Session.logDebug(TAG, "AudioRecord init failed with error: " + 
						audioRecord.getState() + " for source: " + id);
				audioRecord.release();
				continue;
			} else {
				audioRecord.startRecording();
				return true;
			}
		}
		return false;
	}
	
	// Clears tonesEnabled and stops and releases the MediaPlayer, the SoundPool and the
	// VoicemailPlayer under toneLock; repeat calls find the fields null, and an
	// IllegalStateException ends the method early and is logged.
	public static void stopTones() {
		try {
			synchronized (toneLock) {
				tonesEnabled = false;
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();	
					mediaPlayer = null;	
				}
				if (soundPool != null) {
					soundPool.stop(busyToneStreamId);
					soundPool.stop(voiceQualitySoundId);  
					soundPool.unload(busyToneStreamId);
					soundPool.unload(holdToneStreamId);
					soundPool.release();
					soundPool = null;
				}
				if (tonePlayer != null) {
					tonePlayer.stopPlayback();
					tonePlayer = null;
				}
			}
		} catch (IllegalStateException e) {
			Session.logError(TAG, "StopTone", e);
		}
	}
	
	// Creates the pool on demand, plays the busy tone with a loop count of 1, which SoundPool
	// plays twice, and vibrates for 500 ms; any failure is logged.
	protected static void playBusyTone() {
		try {
			if (soundPool == null)
				initSoundPool();
			busyToneStreamId = soundPool.play(busyToneSoundId, 1, 1, 1, 1, 1);
			Vibrator v = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
		} catch (Exception e) {
			Session.logError("IpPhone", "PlayBusyTone Exception", e);
		}
	}
	
	public int getCallState() {
		return callState;
	}
	
	// False both when there is no codec and when the codec reports it is not initialized.
	public boolean isSpeexInitialized() {
		if (speex == null) {
			return false;
		} else {
			return speex.initialized;
		}
	}
	
	// Frees the microphone for the ringing phone call and sets local hold; the loop then sends
	// STAND_BY every five seconds instead of audio.
	public void onPhoneRinging() {
		releaseMic();
		Session.logDebug(TAG, "Call Held");
		callHeld = true;
	}
	
	// Also reached from receivePackets when audio arrives during a remote hold; after a local hold
	// it waits two seconds on this object before reopening the mic, and in every case it clears
	// both holds and republishes the number and volume through "Resumed!".
	public void onPhoneIdle() {
		Session.logDebug(TAG, "Call Resumed");
		if (callHeld) {
			synchronized (this) {
				try {
					this.wait(2000);
				} catch (InterruptedException e) {
					Session.logError(TAG, "Wait failed on ResumeCall()", e);
				}
			}
			initAudioRecord();
		}
		this.publishProgress(new String[] {"Resumed!"});
		remoteHold = false;
		callHeld = false;
		resetCounter = 0;
		AppContext.refreshCallState();
	}
	
	/**
	 * Notifies the remote side that the account has run out of credit and ends the call.
	 */
	public void onOutOfCredit() {
		// The out-of-credit meta goes out from its own thread, while the loop is told to stop
		// right away and tones and recording end here.
		this.endReason = "OutOfCredit";
		if (udpConnection != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					udpConnection.sendMeta(MetaCode.OUT_OF_CREDIT);
					eventCount++;
				}
			}).start();
		}
		stopTones();			
		Settings2.setBoolean(SettingKey.IsRecording, false);
		stopRequested = true;
	}
	
	// Sends HANG_UP three times, since any single UDP datagram can be lost, then resets conference
	// state and stops tones now and again at one, two, three and four seconds, so a tone another
	// thread starts after this point is still stopped; the loop ends on its next check.
	public void EndCall(boolean dropped) {
		this.endReason = "CallerHangUp";
		if (udpConnection != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {	
					if (udpConnection != null) {
						udpConnection.sendMeta(MetaCode.HANG_UP);
						udpConnection.sendMeta(MetaCode.HANG_UP);
						udpConnection.sendMeta(MetaCode.HANG_UP);
						eventCount += 3;
					}
				}
			}).start();
		}
		ConferenceSupport.hangUp();
		ConferenceSupport.reset();
		cancelOffnetPrompt();
		stopTones();
		final Runnable stop = new Runnable() { 
			@Override
			public void run() { 
				Rejoiner.stopTones();
			} 
		};
		ScheduledExecutorService eService = Executors.newSingleThreadScheduledExecutor();                    
		eService.schedule(stop, 1, TimeUnit.SECONDS);                   
		eService.shutdown();
		eService = Executors.newSingleThreadScheduledExecutor();    
		eService.schedule(stop, 2, TimeUnit.SECONDS); 
		eService.shutdown();
		eService = Executors.newSingleThreadScheduledExecutor();    
		eService.schedule(stop, 3, TimeUnit.SECONDS); 
		eService.shutdown();
		eService = Executors.newSingleThreadScheduledExecutor();    
		eService.schedule(stop, 4, TimeUnit.SECONDS); 		
		eService.shutdown();
		Settings2.setBoolean(SettingKey.IsRecording, false);
		DialpadFragment.requestUiUpdate();
		Session.setCallActive(false);
		this.stopRequested = true;
		if (RegistrationClient.instance != null) {
			RegistrationClient.instance.cancel();
		}
		Session.setCallFinished(true);
		Session.setCallActive(false);
	}
	
	// Runs in runCall's finally block on the task thread, so it follows every exit including early
	// failures; the order releases mic and player before the socket, then the receiver, codec and
	// audio mode.
	protected void finishCall() {
		if (dialled) {
			AppContext.logCall(
					AppContext.getInstance(),
					AppState.currentCall.getNumber(), 
					this.endReason,
					this.sponsorBalance);
			this.sponsorBalance = 0;
		}
		stopTones();
		Settings2.setBoolean(SettingKey.IsRecording, false);
		releaseMic();
		releasePlayer();
		// Forced low quality stores 0; a call that ended at the highest level, which the video
		// handshake can set, stores the quality it started with.
		if (Session.forceLowQuality) {
			Settings2.setInt(SettingKey.CallQuality, 0);
		} else if (Settings2.getInt(SettingKey.CallQuality) == MetaCode.QUALITY_HIGHEST) {
			Settings2.setInt(SettingKey.CallQuality, initialQuality);
		}
		NotificationHelper.update(callActivity);
		// Sponsored calls do not draw on the account; others consume the total rounded up to two
		// decimals.
		if (!AppState.currentCall.isSponsored())
			AppState.account.consumeCredit(round2(this.totalUnits));	
		if (udpConnection != null) {
			Session.logDebug(TAG, "Packets In : " + udpConnection.getPacketsIn());
			Session.logDebug(TAG, "Packets Out: " + udpConnection.getPacketsOut());
			udpConnection.close();
			udpConnection = null;
		}
		
		// Automatic switching changes the stored quality, so the starting value is written back.
		if (quality != initialQuality && qualityChanged){
			Settings2.setInt(SettingKey.CallQuality, initialQuality);
			qualityChanged = false;
		}
		
		try {
			Session.getContext().unregisterReceiver(phoneStateReceiver);
		} catch (Exception e) {
			Session.logError(TAG, "Unable to unregister IncomingCallReceiver", e);
		}
		if (speex != null) {
			speex.release();
		}
		// The audio manager may not have been fetched yet if the call failed early.
		if (Session.audioManager == null)
			Session.audioManager = 
			(AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE); 
		Session.audioManager.setMode(AudioManager.MODE_NORMAL);
		Session.audioManager.abandonAudioFocus(Session.audioFocusListener);
		Session.restoreAudio(Session.audioManager);
	}
	
	public boolean isSecureCall() {
		return secureCall;
	}

	/** Connected: the media leg is up and the call loop runs. */
	public boolean isActive() {
		return callState == 2;
	}

	public UdpConnection getConnection() {
		return udpConnection;
	}

	/** The codec quality the user picked; the peer is told as for any quality change. */
	public void setCodecQuality(CodecQuality codecQuality) {
		// The enum's ordinal is used as the quality level, so CodecQuality's declaration order has
		// to match the MetaCode quality levels.
		changeQuality(codecQuality.ordinal());
	}

	/** Puts back the audio the call needs, as runCall set it, once the call screen is rebuilt. */
	public void updateAudio() {
		// Uses the same mode choice as runCall, and only while a call is active.
		if (Session.audioManager == null)
			Session.audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (Session.isCallActive()) {
			if (DeviceQuirks.needsUnmutedMic()) {
				Session.audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else {
				Session.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			Session.applyAudioSettings(Session.audioManager);
		}
	}

	/**
	 * Turns on encryption mid-call: the peer's number is marked secure; the call goes secure
	 * (updateSecureState in the call loop) once the key the call screen requests has arrived.
	 */
	public void enableSecurity() {
		Session.setEncryptionKeyState(AppState.currentCall.getDestination(), true, false);
	}

	/**
	 * The call moves into a conference: the node is told the conference, the time the call has
	 * run and its units; then this call ends.
	 */
	public void reportStats(long callId, long conferenceId, float units) {
		// Seconds since billing started, or 0 when it never started.
		long seconds = callStartMillis > 0 ? (SystemClock.elapsedRealtime() - callStartMillis) / 1000 : 0;
		Session.logDebug(TAG, "Call " + callId + " moves to conference " + conferenceId);
		endWithConference(conferenceId, seconds, units);
	}
	
	// Used for answered and rejoined calls: outbound instances keep the given role, all others
	// become Callee; shared video queues are emptied, and initCall may replace the given quality
	// with the stored setting for a Caller or with 0 when low quality is forced; an outbound call
	// starts with rejoinPending set, so the first drain of packets rejoins the node.
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	public Rejoiner(CallActivity activity, String dialedNumber, int dialedFlags, byte quality, CallerRole direction, boolean outbound) {
		this.outbound = outbound;
		if (this.outbound) {
			this.direction = direction;
		} else {
			this.direction = CallerRole.Callee;
		}
		
		outgoingVideoQueue.clear();
		playbackQueue.clear();
		
		videoEnabled = Settings2.getBoolean(SettingKey.AllowVideoCalls);
		
		micQueue = new ConcurrentLinkedQueue<ByteBuffer>();
		speakerQueue = new ConcurrentLinkedQueue<ByteBuffer>();
		
		Settings2.setBoolean(SettingKey.IsRecording, false);		
		this.chargeStarted = true;
		Rejoiner.tonesEnabled = true;
		sessionActive = false;
		this.callActivity = activity;
		this.dialled = false;
		this.callLogType = CallType.ANSWERED; 
		Rejoiner.quality = quality;
		initialQuality = Rejoiner.quality;
		sponsored = false;
		initCall();
		this.dialedNumber = dialedNumber;
		this.dialedFlags = dialedFlags;
		if (this.outbound) {
			Rejoiner.rejoinPending = true;
		} else {
			Rejoiner.rejoinPending = false;
		}
		Rejoiner.rejoinAllowed = Settings2.getBoolean(SettingKey.AllowCallRejoining);
	}
	
	// Used for dialled calls: the role is always Caller, the end reason starts as "Busy" until a
	// later path replaces it, and sponsorship comes from the current call.
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	public Rejoiner(CallActivity activity, boolean ringbackEnabled, boolean offnetPromptEnabled) {
		this.outbound = false;
		outgoingVideoQueue.clear();
		playbackQueue.clear();
		
		videoEnabled = Settings2.getBoolean(SettingKey.AllowVideoCalls);
		
		micQueue = new ConcurrentLinkedQueue<ByteBuffer>();
		speakerQueue = new ConcurrentLinkedQueue<ByteBuffer>();
		
		Settings2.setBoolean(SettingKey.IsRecording, false);
		this.setCallActivity(activity);
		this.chargeStarted = true;
		Rejoiner.tonesEnabled = true;
		sessionActive = false;
		this.dialled = true;
		this.callLogType = CallType.DIALLED;
		this.ringbackEnabled = ringbackEnabled;
		this.endReason = "Busy";
		this.offnetPromptAllowed = offnetPromptEnabled;
		Rejoiner.rejoinPending = false;
		Rejoiner.rejoinAllowed = Settings2.getBoolean(SettingKey.AllowCallRejoining);
		this.sponsored = AppState.currentCall.isSponsored();
		CallManager.updateLastUpdate();
		this.direction = CallerRole.Caller; // Dialled calls always take the caller role
		initCall();
	}
	
	// Returns -2 when placing the call fails, -4 when no microphone source opens, -3 when the
	// recorder is not initialized, and 0 otherwise; the finally block runs after every return and
	// every exception, so cleanup and the call record happen on all paths.
	@SuppressLint({"InlinedApi", "NewApi"})
	protected Integer runCall(Void... p) {
		try {
	        // The whole loop runs at urgent-audio priority, since it paces capture, playback and
	        // sending.
	        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			if (sponsored)
				startingCredit = Session.getSponsorCredit(AppState.currentCall.getSponsorId()) / 100.0f;
			else
				startingCredit = AppState.account.getCreditBalance();		
			Session.logDebug(TAG,"Using Sponsored Call: " + (sponsored));
			
			Session.setCallFinished(false);
			
			// Dialled calls continue only when placeCall got a reservation; its tones are stopped
			// before media starts.
			if (isDialled()) {
				if(!placeCall(ringbackEnabled)) {    			
					stopTones();			
					Settings2.setBoolean(SettingKey.IsRecording, false);
					return -2;
				}

				Session.logDebug(TAG, "Call setup complete, starting UDP:");
				stopTones();			
				Settings2.setBoolean(SettingKey.IsRecording, false);
				udpConnection = new UdpConnection(AppState.currentCall.getServerAddress(), AppState.currentCall.getUdpPort(), 10);
	        } else {
	        	udpConnection = new UdpConnection(AppState.currentCall.getServerAddress(), AppState.currentCall.getUdpPort(), 10);
	        }
	        
	        String receiver = AppState.currentCall.getDestination();
	        
	        // Long.parseLong drops leading zeros, so a destination of 0015551234 becomes 15551234,
	        // which starts with "1555" and is resolved through Session.resolveNumber before keys
	        // are looked up.
	        if (StringUtils.isNumeric(receiver) && (String.valueOf(Long.parseLong(receiver))).startsWith("1555")) {
				receiver = String.valueOf(
						Session.resolveNumber(Long.parseLong(receiver)));
			}	        
	        
	        updateSecureState(receiver);
	        
			Session.setCallActive(true);				
			if (Session.audioManager == null) {
				Session.audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
			}	
			
			// Devices flagged as needing an unmuted mic use in-call mode; others on API 11 and
			// later use in-communication mode.
			if (DeviceQuirks.needsUnmutedMic()) {
				Session.audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Session.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			Session.audioManager.setMicrophoneMute(false);
			detectLowLatency(); 
						
			initAudioTrack();
			
			if (!initAudioRecord()) {
				this.publishProgress(new String[] { "Not Supported" });
				return -4;
			}
			
			// Sent before the recorder check so the node learns the channel and role as early as
			// possible.
			sendInitPacket();
			
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				this.publishProgress(new String[] { CallActivity.audioErrorText });
				return -3;
			}
			
			startUnitTimer();
			
			int qualitySettingOffset = Session.getSpeexQuality(quality);
			int echoEsupportLength = Settings2.getInt(SettingKey.EchoTailLength);
			int echoDelaySupportLength = Settings2.getInt(SettingKey.EchoDelayBufferSize);
			// Jitter length in frames: five per minimum packet plus the echo delay setting, so a
			// minBuffer of 1 with a delay of 10 gives 15.
			int jitterBufferLength =  (minBuffer * 5) + echoDelaySupportLength;
						
            speex.initEncoder(qualitySettingOffset, echoEsupportLength, jitterBufferLength, lowLatencySupported, true);

			this.publishProgress(new String[] { "UpdateQuality" });
			this.publishProgress(new String[] { "UpdateChargeRate" });
			// From here on isActive reports true.
			callState = 2; // connected
			long lastTickMillis = 0;
			scheduleMicReset();
			CallActivity.onCallConnected();
			Session.logDebug(TAG,"Starting voice.");
			CallActivity.transferButtonHandler.sendMessage(Message.obtain());
			CallActivity.midCallSecurityHandler.sendMessage(Message.obtain());
			// Runs until a handler sets stopRequested or the session goes inactive, as EndCall and
			// endWithConference do.
			while(!stopRequested && Session.isCallActive()) {	
				loopTimestamp = System.currentTimeMillis();
	        			
				updateSecureState(receiver);
				
				// While held, a stand-by or keep-alive goes out every five seconds; under remote
				// hold the receive also takes in audio, which ends the hold, and each idle pass
				// sleeps 500 ms on this object.
				if (callHeld || remoteHold) {
					if (loopTimestamp >= lastStatsMillis + statsIntervalMillis) {
						if (callHeld) {
							sendStandBy();
						} else if (remoteHold) {
							udpConnection.send(keepAlivePacket, keepAliveLength, false);
							addSent(keepAliveLength);
							receivePackets();
						}
						lastStatsMillis = System.currentTimeMillis();
					}
					synchronized (this) {
						wait(500);
					}
				} else {
					// Order matters: packets are drained into the jitter buffer, one 20 ms mic
					// frame (320 bytes of 16-bit samples at 8 kHz) is read, the codec encodes it
					// and decodes the current slot, one frame is played, and every fifth pass
					// sends 100 ms of audio in one datagram; the blocking mic read paces the loop.
					receivePackets();
					captureMic();
					encodeFrame();
					playFrame();
					sendFrame();
					// Rate accumulation happens once per second of wall time, not once per frame.
					if (loopTimestamp >= lastTickMillis + 1000) {
						accumulateUnits();
						lastTickMillis = loopTimestamp;
					}
				} 
			}
		} catch (Exception e) {
			// Any exception ends the call as CallDropped; the finally block still runs.
			stopRequested = true;
			Session.logError(TAG, "IpPhone Main", e);
			this.endReason = "CallDropped";
		} finally {            			
			// Cleanup order: mark inactive, set state 3, notify registration, finish the call,
			// then record statistics.
			Session.setCallActive(false);			
			callState = 3; // disconnected
			RegistrationClient.onCallEnded();				
			stopRequested = true;
			finishCall();
			// The average over all samples is stored as a string, so samples of 10, 0 and 5 give
			// "5.0".
			if (lossSamples != null && lossSamples.size() > 0) {
				float sumlosses = 0;
				for (float a : lossSamples) {
					sumlosses = a + sumlosses;
				}
				Session.averagePacketLoss = String.valueOf(sumlosses / lossSamples.size());				
			} else {
				Session.averagePacketLoss = "0.00";
			}
			Settings2.setInt(SettingKey.DropNPacket, 0);
			
			int callDuration = 0;
			if(callStartMillis > 0) {
				callDuration = (int)((SystemClock.elapsedRealtime() - callStartMillis) / 1000);
			}
			// Units in hundredths, rounded up: 1.234 becomes 1.24 and then 124.
			int units = (int) (Rejoiner.round2(this.totalUnits) * 100.0f);
			int totalBytes = bytesReceived + bytesSent;						
			if (!secureCall) {
				Session.addCallRecord(
						new CallRecord(this.getCallLogType(), 
						AppState.currentCall.getNumber(), 
						callDuration, 
						units, 
						totalBytes));
			}
			
			// The value passed for the sponsor is the starting credit in hundredths minus this
			// call's units, so 5.00 and 124 give 376.
			if (AppState.currentCall.isSponsored()) {
				int consumed = (int) (startingCredit * 100.0f) - units;
				Session.updateSponsorCredit(AppState.currentCall.getSponsorId(), consumed);	
				AppState.currentCall.clearSponsor();
				Session.logDebug(TAG, "Remaining Sponsor Credit: " + (remainingSponsorCredit));
				Session.logDebug(TAG, "Remaining Sponsor Credit Integer: " + consumed);
			}
			
			// A registration refresh tagged EndCall is scheduled ten seconds out; shutdown still
			// lets the delayed task run.
			ScheduledExecutorService eService = Executors.newSingleThreadScheduledExecutor();                    
			eService.schedule(new Runnable() { 
				@Override
				public void run() {
					Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
					RegistrationTask.setPendingRefreshReason(AnalyticsEvent.EndCall);
					AppContext.refreshAfterCall();
				} 
			}, 10, TimeUnit.SECONDS);
			eService.shutdown();

			// Runs on the UI thread; a missing AppContext instance throws a NullPointerException,
			// which is ignored.
			try {
				AppContext.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialpadFragment.refreshRecents();
					}
				});
			} catch (NullPointerException e) {
			}
			
			Session.setCallFinished(true);
			Session.setCallActive(false);
		    Session.isCalling = false; 
		}
		return 0;
	}
	
	// Each sent datagram counts its payload plus header overhead.
	protected void addSent(int sent) {
		this.bytesSent += sent + udpHeaderSize;	
	}
	
	// The conference notice is sent on its own thread, which also stops the loop and cancels
	// registration; tones, the prompt and recording stop here at once.
	public void endWithConference(final long conferenceId, final long duration, final float units) {
		this.endReason = "CallEndStartConference";
		if (udpConnection != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (udpConnection != null) {
						udpConnection.sendConferenceEnd(conferenceId, duration, units);
						eventCount++;
					}
					stopRequested = true;
					Session.setCallActive(false);
					if (RegistrationClient.instance != null) {
						RegistrationClient.instance.cancel();
					}
				}
			}).start();
		}
		cancelOffnetPrompt();
		stopTones();			
		Settings2.setBoolean(SettingKey.IsRecording, false);
		DialpadFragment.requestUiUpdate();
	}
	
	// The task entry point; it passes straight through to runCall.
	@Override
	@SuppressLint({"InlinedApi", "NewApi"})
	protected Object doInBackground(Object[] p) {
		return runCall((Void[]) p);
	}
	
	public void setCallActivity(CallActivity activity) {
		this.callActivity = activity;
	}
	
	/** What the node may turn this call into; see TransmutationOptions. */
	protected TransmutationOptions transmutationOptions;

	public void setTransmutationOptions(TransmutationOptions options) {
		this.transmutationOptions = options;
	}

	public void setReplyCallback(ReplyCallback callback) {
		this.replyCallback = callback;
	}
	
	// UI-side cleanup after the task ends: the channel id is reset so sendInitPacket sends
	// nothing, and cancelling the Timer is final, so an instance carries only one call.
	protected void handlePostExecute(Integer result) {
		super.onPostExecute(result);
		ConferenceSupport.channelId = -1;
		stopTones();			
		Session.setCallActive(false);
		unitTimer.cancel();
		callActivity.stopChronometer();
		DialpadFragment.requestUiUpdate();
		callStartMillis = 0;
		stopTones();
		Settings2.setBoolean(SettingKey.IsRecording, false);
		if (Session.audioManager != null) 
			Session.audioManager.setSpeakerphoneOn(false);
	}
	
	// The code is offset by CONTROL_CODE_BASE, so code 3 goes out as CONTROL_CODE_BASE + 3, sent
	// from its own thread.
	public void sendControlCode(final int code) {
		if (udpConnection != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					udpConnection.sendMeta(MetaCode.CONTROL_CODE_BASE + code);
					eventCount++;
				}
			}).start();
		}
	}
	
	// At 18 packets held, every slot holds an unplayed packet, so further audio is refused until
	// one is used up.
	protected void handleIncomingPacket(DatagramPacket p) {
		// Once the jitter buffer is full, only JPEG marker packets are taken
		if (p.getData()[2] != (byte) 0xFF && p.getData()[3] != (byte) 0xD8 && packetsReceived >= 18)
			return;
		// Keep-alives and short plain packets are stored as they arrive; on a secure call every
		// other packet is decrypted first, and a plain packet longer than 229 bytes is split into
		// video and audio, with only the audio remainder stored.
		if (p.getLength() != keepAliveLength && (this.secureCall || p.getLength() > 229)) {
			if (!this.secureCall && p.getLength() > 229) {
				// Process Video
				byte[] badFrame = processVideoFrame(p.getData());
				if (null != badFrame) {
					jitterBuffer[jitterWriteIndex] = badFrame;
				}
			} else if (this.secureCall) {
				String receiver = AppState.currentCall.getDestination();
				if (StringUtils.isNumeric(receiver) && (String.valueOf(Long.parseLong(receiver)).startsWith("1555"))) {
					receiver = String.valueOf(
							Session.resolveNumber(Long.parseLong(receiver)));
				}
				byte[] origPacket = new byte[p.getLength()];
				System.arraycopy(p.getData(), 0, origPacket, 0, p.getLength());
				byte[] decodedPacket = 
						decryptPacket(origPacket, Long.parseLong(receiver));
				// The decrypted bytes replace the packet data, so the later marker test looks at
				// plaintext.
				p.setData(decodedPacket);
				if (Rejoiner.maxPayloadLength < decodedPacket.length) {
					Rejoiner.maxPayloadLength = decodedPacket.length;
				}
				if (decodedPacket.length > 229) {
					// Process Video
					byte[] badFrame = processVideoFrame(decodedPacket);
					if (null != badFrame) {
						jitterBuffer[jitterWriteIndex] = badFrame;
					}
				} else {
					jitterBuffer[jitterWriteIndex] = decodedPacket;
				}
			}
		} else {
			jitterBuffer[jitterWriteIndex] = p.getData();
		}    	                	
		// A packet whose bytes 2 and 3 are FF D8 is treated as a still image and leaves the write
		// slot where it is; every other packet claims a slot, counts as five frames, and advances
		// the index with a wrap from 17 to 0.
		if (p.getData()[2] != (byte) 0xFF && p.getData()[3] != (byte) 0xD8) {
			jitterWriteIndex++;
			if(jitterWriteIndex >= 18)
				jitterWriteIndex = jitterWriteIndex - 18;
			packetsReceived++;
			bufferedUnits += 5;
		}
	}
	
	// Returns the audio that trails a video frame, or null when there is none, and the caller then
	// leaves the jitter slot untouched.
	protected byte[] processVideoFrame(byte[] partials) {
		byte[] remainder = null;
		// A still tile is kept whole: the first byte is below the profile's getSquared value and
		// bytes 2 and 3 hold the JPEG start marker; on API levels above 16 a copy is queued for
		// display.
		if (partials[0] < 
				CallActivity.videoQualitySettings.getSquared() 
				&& partials[2] == (byte) 0xFF 
				&& partials[3] == (byte) 0xD8) {
			/* Static JPEG frame */                    
			byte[] buffCopy = new byte[partials.length];
			System.arraycopy(partials, 0, buffCopy, 0, partials.length);
			ByteBuffer static_image_frame = ByteBuffer.wrap(buffCopy);	
			if (Build.VERSION.SDK_INT > 16) {
				videoBufferCount++;
				playbackQueue.offer(static_image_frame);                    
			}                    
		} else {							
			/* Little-endian length of the video frame, then the frame, then the audio remainder */
			byte[] sizeBits = new byte[4];
			// In a combined packet, 1000 bytes with a length field of 900 gives video at bytes 4
			// to 903 and 96 bytes of audio from 904; a length of zero or beyond the packet queues
			// nothing and returns null.
			System.arraycopy(partials, 0, sizeBits, 0, 4);
			ByteBuffer bb = ByteBuffer.wrap(sizeBits);
			bb.order(ByteOrder.LITTLE_ENDIAN);                    		
			int frameLength = bb.getInt();
			if (frameLength > 0 && frameLength <= partials.length - 4) {
				byte[] frame = new byte[frameLength];
				System.arraycopy(partials, 4, frame, 0, frameLength);
				byte[] leftover = new byte[partials.length - (frameLength + 4)];
				System.arraycopy(partials, frameLength + 4, leftover, 0, leftover.length);
				remainder = leftover;
				ByteBuffer videoFrame = ByteBuffer.wrap(frame);
				// Video that opens with 00 00 FF D8 starts a new sequence: a marker is queued, the
				// count resets and the video surface is shown.
				if (partials[4] == (byte) 0x00
						&& partials[5] == (byte) 0x00
						&& partials[6] == (byte) 0xFF
						&& partials[7] == (byte) 0xD8
						&& Build.VERSION.SDK_INT > 16) {
					playbackQueue.offer(Rejoiner.EMPTY_BUFFER);
					videoBufferCount = 0;
					CallActivity.showVideoSurface();
				}
				if (Build.VERSION.SDK_INT > 16) {
					videoBufferCount++;
					playbackQueue.offer(videoFrame);	
				}
			}                    		
		}
		return remainder;
	}
	
	// Empties a queue holding more than ten entries, then queues the image list ten times, each
	// copy bracketed by markers, so three images give 50 entries.
	public void queuePlaybackFrames(List<ByteBuffer> images) {
		if (playbackQueue.size() > 10)
			playbackQueue.clear();        
		
		for (int i = 0; i < 10; i++) {
			playbackQueue.offer(Rejoiner.EMPTY_BUFFER);
			for (ByteBuffer buffer : images) {
				playbackQueue.offer(buffer);
			}
			playbackQueue.offer(Rejoiner.EMPTY_BUFFER);
		}
	}
	
	// The vibrate-only path only vibrates; otherwise a charged call at a non-zero rate, or an
	// uncharged ringing call without ringback, first plays the busy tone and waits two seconds
	// (the two conditions exclude each other), then the calling sound loops on the voice-call
	// stream until stopTones.
	protected void playRingtone(boolean ringing, boolean ringback, boolean vibrateOnly) {
		if (vibrateOnly) {
			try {
				Vibrator v = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
			} catch (Exception e) {
				Session.logError(TAG, "Exception vibrating phone", e);
			}
		} else {
			try {
				if (AppState.account.chargingEnabled && getRate() > 0.0) {
					playBusyTone();
					try {
						synchronized (this) {
							this.wait(2000);
						}
					} catch (InterruptedException e) {
						Session.logError(TAG, "Error during wait()", e);
					}
				}
				if (!AppState.account.chargingEnabled && ringing && !ringback) {
					playBusyTone();
					try {
						synchronized (this) {
							this.wait(2000);
						}
					} catch (InterruptedException e) {
						Session.logError(TAG, "Error during wait()", e);
					}
				}
				Uri media = Uri.parse("android.resource://" + Session.packageName + "/raw/calling");
				synchronized (toneLock) {
					mediaPlayer = new MediaPlayer();
					if (mediaPlayer != null) {
						mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						mediaPlayer.setDataSource(Session.getContext(), media);
						mediaPlayer.prepare();
						mediaPlayer.setLooping(true);
						mediaPlayer.start();
					}
				}
			} catch (IllegalArgumentException e) {
				Session.logError(TAG, "PlayRingtone Exception", e);
			} catch (SecurityException e) {
				Session.logError(TAG, "PlayRingtone Exception", e);
			} catch (IllegalStateException e) {
				Session.logError(TAG, "PlayRingtone Exception", e);
			} catch (IOException e) {
				Session.logError(TAG, "PlayRingtone Exception", e);
			}
		}
	}
	
	// The first string is the command; a string that matches no command is itself shown as call
	// status after the chronometer stops, which is how error texts passed to publishProgress reach
	// the screen; failures are logged.
	protected void handleProgress(String... values) {
		try {
			String cmd = values[0];
			if (cmd.equals("UpdateData")) {
				int displaySum = bytesReceived + bytesSent;
				callActivity.showDataUsage(displaySum);
			} else if (cmd.equals("UpdateUnits")) {
				// Whole minutes since billing started, so 125 seconds gives 2.
				long elapsedUnitMinutes = (SystemClock.elapsedRealtime() - callStartMillis) / 60000;
				CallActivity.updateBalance(displayUnits, round2(round5(intervalUnits)), true, elapsedUnitMinutes);
			} else if (cmd.equals("InstructionSetConnecting")) {
				CallActivity.setStatusOrDuration(false, Strings.connecting);
			} else if (cmd.equals("InstructionSetCalling")) {
				CallActivity.setStatusOrDuration(false, Strings.calling);
			} else if (cmd.equals("InstructionSetRinging")) {
				CallActivity.setStatusOrDuration(false, Strings.ringing);
			} else if (cmd.equals("StartTimer")) {
				Session.setCallActive(true);                    	
				callActivity.startCallTimer(callStartMillis);      
			} else if (cmd.equals("ProcessMeta")) {
				// The peer's quality becomes the local quality, which also moves the charge rates.
				Integer q = Integer.parseInt(values[1]);
				CallActivity.updateQualityIcon(q.intValue());
				quality = q; 
				CallActivity.refreshCallInfo();
			} else if (cmd.equals("UpdateQuality")) {
				CallActivity.updateQualityIcon(quality);   
			} else if (cmd.equals("UpdateChargeRate")) {
				CallActivity.refreshCallInfo();
			} else if (cmd.equals("StartCounting")) {
				// Billing started by the node's START_COUNTING code begins here.
				startUnitTimer();
				CallActivity.refreshCallInfo();		               	
			} else if (cmd.equals("HoldCall")) {
				if (soundPool == null)
					initSoundPool();
				// The hold tone plays once, with a loop count of 0.
				holdToneStreamId = soundPool.play(voiceQualitySoundId, 1, 1, 1, 0, 1);
				callActivity.setStatusText(CallActivity.onHoldText);
			} else if (cmd.equals("ShowMessage")) {
				String message = values[1];
				if (message != null) {
					callActivity.setStatusText(message);
				}			
			} else if (cmd.equals("Resumed!")) {
				// Shows the other party: the dialled number for dialled calls, the destination
				// otherwise, resolved to digits and prefixed with "00", so "12345" shows as
				// "0012345"; non-numeric text keeps its formatted form. placeCall calls this
				// directly on the task thread.
				String send;
				if (this.dialled) {
					send = AppState.currentCall.getNumber();					
				} else {
					send = AppState.currentCall.getDestination();
				}
				try {
					send = AppState.currentCall.formatNumber(send);
					send = String.valueOf(
							Session.resolveNumber(Long.parseLong(send)));
					if (!send.startsWith("00")) {
						send = "00" + send;
					}
				} catch (NumberFormatException e) {
					
				}
				CallActivity.showNumber(send);
				if (Session.audioManager == null) {
					Session.audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
				}
				int streamMaxVolume = 20;
				Session.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamMaxVolume, 0);
			} else if (cmd.equals("HideLineCallPrompt")) {
				CallActivity.hideOffnetPrompt();
			} else if (cmd.equals("Cancel")) {          		
				callActivity.stopChronometer();						
			} else {
				callActivity.stopChronometer();
				CallActivity.showCallStatus(cmd, false);
			}
		} catch(Exception e) {
			Session.logError(TAG, "Progress Update", e);
		}   
	}
	
	// Only '#' prefixes make a number undialable: "##" marks a hidden callee, and any other '#'
	// prefix fails too, while "00", "+" and everything else pass.
	protected boolean isDialable(String v) {
		if (v.startsWith("##")) {
			// Hidden Callee
			return false;
		}
		if (v.startsWith("00") || v.startsWith("+")) {
			return true;
		} else if (v.startsWith("#")) {
			return false;
		} else {
			return true;
		}
	}
	
	// Tries the group key of each participant registered under "00" plus the number, returning the
	// first successful decryption; with no participants it returns null, and when every key fails
	// it returns a zero-filled 4-byte array.
	public byte[] decryptPacket(byte[] origPacket, long receiver) {
		ArrayList<Participant> parties = Session.getParticipants("00" + receiver);
		ArrayList<String> groupKeys = new ArrayList<String>();
		for (int i = 0; i < parties.size(); i++) {
			groupKeys.add(i, parties.get(i).getGroupKey());
		}
		if ((groupKeys == null) || (groupKeys.size() == 0))
			return null;
		else {
			byte[] packetData = null;
			Iterator<String> iterator = groupKeys.iterator();
			while(iterator.hasNext()) {
				try {
					return EncryptionKeyManager.decrypt(origPacket, iterator.next().getBytes("UTF8"));
				} catch (BadPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				packetData = new byte[4];
			}
			return packetData;
		}
	}
	
	// One tick per loop second; rateSum always uses the dialled rate at the current quality.
	protected void accumulateUnits() {
		tickCount += 1;
		rateSum += getDialledRate();
	}
	
	// Pending lists are dropped when more than ten build up, which keeps outgoing video from
	// lagging behind the audio it rides with.
	public void queueOutgoingFrames(List<ByteBuffer> images) {
		if (outgoingVideoQueue.size() > 10)
			outgoingVideoQueue.clear();    
		outgoingVideoQueue.offer(images);
	}

	/**
	 * A captured quick pic goes out at once, with video on or off: each tile (x, y, then its JPEG)
	 * in a datagram of its own, which the other side shows as a still; on a secure call encrypted
	 * as sendFrame encrypts.
	 */
	public void sendPicture(final List<ByteBuffer> images) {
		// Tiles of 1500 bytes or more, after encryption, are skipped; the rest count toward
		// bytesSent.
		if (udpConnection == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String receiver = AppState.currentCall.getDestination();
					if (StringUtils.isNumeric(receiver) && String.valueOf(Long.parseLong(receiver)).startsWith("1555"))
						receiver = String.valueOf(Session.resolveNumber(Long.parseLong(receiver)));
					for (ByteBuffer image : images) {
						byte[] tile = secureCall ? encryptPacket(image.array(), Long.parseLong(receiver)) : image.array();
						if (tile != null && tile.length < 1500 && udpConnection != null) {
							udpConnection.send(tile, tile.length, false);
							addSent(tile.length);
						}
					}
				} catch (Exception e) {
					Session.logError(TAG, "Picture not sent", e);
				}
			}
		}).start();
	}
	
	// receivePackets acts on the flag during its next drain, if rejoining is allowed.
	public static void requestRejoin() {
		Rejoiner.rejoinPending = true;
	}

	/**
	 * Set while the connection receiver waits out the rejoin pause after a network change, so
	 * that one change schedules one rejoin; rejoin clears it.
	 */
	private static volatile boolean rejoining = false;

	public static boolean isRejoining() {
		return rejoining;
	}

	public static void setRejoining(boolean value) {
		rejoining = value;
	}

	/** Asks the running call to rejoin the node over the network it now has. */
	public static void rejoin() {
		// Clears the pause flag before asking for the rejoin, so a later network change can
		// schedule another one.
		rejoining = false;
		requestRejoin();
	}
	
	// Each received datagram counts its payload plus header overhead.
	protected void addReceived(int received) {
		this.bytesReceived += received + udpHeaderSize;
	}
	
	// Returns true only when the node reserved the call; a hidden callee starts with "##", and a
	// hidden caller starts with "0000" or "#".
	protected boolean placeCall(boolean ringingAllowed) {
		ReplyStatus status = ReplyStatus.Error;
		String send = AppState.currentCall.getDestination();
		boolean ringing;
		if (this.isDialable(send) && ringingAllowed)
			ringing = true;
		else
			ringing = false;
		boolean hiddenCallee = send.startsWith("##");
		boolean hiddenCaller = (send.startsWith("0000") || send.startsWith("#")) ? true : false;
		String callee = AppState.currentCall.formatNumber(send);
		this.callState = 1; // calling
		Session.logDebug(TAG, "Trigger Ringing Queue");
		// The returned queue goes to reserve; the ringing thread starts the ringtone on the first
		// value it takes and stops it once a value of 0 or less arrives, or when it times out.
		final BlockingQueue<Integer> ringSignal = startRinging(ringing);
        String sponsorId = "";
        sponsorBalance = 0;
        if (sponsored) {
        	sponsorId = String.valueOf(AppState.currentCall.getSponsorId());
            sponsorBalance = AppState.currentCall.getSponsorId();
        } 
        Session.logDebug(TAG, "Starting Reserve...");
        status = RegistrationClient.reserve( 
        		callee, 
        		ringing, 
        		ringSignal, 
        		hiddenCallee,
        		sponsorId,
        		hiddenCaller, 
        		false);
        cancelOffnetPrompt();
        Session.logDebug(TAG, "Reserve finished with status: " + status);
        this.publishProgress(new String[] {"InstructionSetCalling"});
        // Any status other than Reserved logs the call as a missed outbound call, drops the
        // sponsorship and shows the status's error text.
        if (status != ReplyStatus.Reserved) { 	
        	this.callLogType = CallType.MISSED_OUTBOUND;
        	AppState.currentCall.clearSponsor();
        	sponsored = false;
            publishProgress(new String[] { status.getErrorText(AppContext.getInstance()) });
        } else {
        	// A hidden callee is not charged, so all three dialled rates are zeroed.
        	if (hiddenCallee) {
        		// Hidden callee: no charge rates
        		Session.dialledRateQuality0 = 0;
        		Session.dialledRateQuality1 = 0;
        		Session.dialledRateDefault = 0;
        	} 
        	UdpDetails udpDetails = RegistrationClient.getUdpDetails();
        	chargeStarted = udpDetails.isStartChargingImmediately();
        	this.publishProgress(new String[] {"UpdateChargeRate"});
			if (Session.audioManager == null) {
				Session.audioManager = 
						(AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
			}
			Session.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 20, 0);
			// Without ringing, the display number is normalized to a '+' form: "0012345" and
			// "12345" both become "+12345", while '#' numbers stay as they are.
			if (!ringingAllowed) {
				if (callee.startsWith("00")) {
					callee = callee.replaceFirst("00", "+");
				} else if (callee.startsWith("+")) {
					callee = callee.replaceFirst("\\+", "+");
				} else if (!callee.startsWith("#")) {
					callee = "+" + callee;
				}
				AppState.currentCall.setDisplayNumber(callee);
				this.handleProgress("Resumed!", callee);	
			}
			if (!ringingAllowed && !Session.isSavedNumber(send)) {
				try {
					String adj = Session.normalizeNumber(send);
					String cid = Session.toCallerId(adj);
					Session.setCallerId(cid); 
				} catch (Exception e) {
					Session.logError(TAG, "Invalid Long", e);
				}
			}
			AppState.currentCall.update(udpDetails);
			cidType = udpDetails.getCidType();
			if (sponsored) {
				startingCredit = AppState.currentCall.getSponsorBalance();
			} else {
				startingCredit = AppState.account.getCreditBalance();
			}
        	Session.logDebug(TAG,"CreateCall: startingCreditBalance: " + startingCredit);
			try {
				Session.logDebug(TAG, "Trigger Ringing Queue - stop ringing");
				// A negative value ends the ringing thread's wait and stops the ringtone.
				ringSignal.put(-1);
			} catch (InterruptedException e) {
				Session.logDebug(TAG, "Error stopping ring tone.");
			}        	
			String checkCallee = AppState.currentCall.formatNumber(send);
			if (ConversationRecord.isAppUser(checkCallee)) {
				String presence = Session.getPresence(checkCallee);
				CallActivity.showStatusMessage((StringUtils.isEmpty(presence)) ? Strings.defaultStatus : presence, true);
			} else {    				
				CallActivity.showStatusMessage(
						Session.getDisplayName(checkCallee, false), true);
			}
			return true;
		}
		return false;
	}
	
	public ByteBuffer pollPlaybackBuffer() {
		return playbackQueue.poll();
	}
	
	// A worker thread waits up to RingingTimeout seconds for a first value; nothing means no tone
	// at all, a non-negative value shows "ringing" and plays the ringtone (27 selects vibrate
	// only), and a negative one plays nothing.
	public BlockingQueue<Integer> startRinging(final boolean ringing) {
		final BlockingQueue<Integer> queue = new LinkedBlockingQueue<Integer>();
		final Rejoiner owner = this;
		final BlockingQueue<Integer> ringQueue = queue;
		ExecutorService ser = Executors.newSingleThreadExecutor();
		ser.execute(new Runnable() {
			@Override
			public void run() {	
				try {
					boolean ringTone = true;
					boolean vibrate = false;
					int timeout = Settings2.getInt(SettingKey.RingingTimeout);
					Integer signal = ringQueue.poll(timeout, TimeUnit.SECONDS);
					if (signal != null) {						
						owner.publishProgress(new String[] { "InstructionSetRinging" });
						if (signal.intValue() >= 0)
							owner.playRingtone(ringing, owner.ringbackEnabled, (signal.intValue() == 27) ? true : vibrate);
						else 
							ringTone = false;
						// Keeps waiting while values stay positive; a 0, a negative value or a
						// timeout ends the wait, so 1, 1, -1 rings until the -1 arrives.
						while (signal != null && signal.intValue() > 0) {
							signal = ringQueue.poll(timeout, TimeUnit.SECONDS);
						}
						if (ringTone) {
							stopTones();
						}				
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();       
				}
			}
		});
		ser.shutdown();
		return queue;
	}

	// Encrypts with the first participant group key; with no participants it returns null, and
	// failures other than the charset one propagate to the caller.
	public byte[] encryptPacket(byte[] origPacket, long receiver) {
		ArrayList<Participant> parties = Session.getParticipants("00" + receiver);
		ArrayList<String> groupKeys = new ArrayList<String>();
		for (int i = 0; i < parties.size(); i++) {
			groupKeys.add(i, parties.get(i).getGroupKey());
		}
		if ((groupKeys == null) || (groupKeys.size() == 0))
			return null;
		else {
			byte[] packetData = null;
			Iterator<String> iterator = groupKeys.iterator();
			while(iterator.hasNext()) {
				try {
					return EncryptionKeyManager.encrypt(origPacket, iterator.next().getBytes("UTF8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				packetData = new byte[4];
			}
			return packetData;
		}
	}
	
	// Needs both codec and connection; the quality code doubles as the meta code sent to the peer,
	// matching the range handleMeta reads as quality, and the setting and encoder change right
	// away.
	public void changeQuality(final int q) {
		if (speex != null && udpConnection != null) {			
			this.publishProgress(new String[] {"UpdateChargeRate"});
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (udpConnection != null) {
						udpConnection.sendMeta(q);						
						eventCount++;
					}
				}
			}).start();			
			quality = q;
			Settings2.setInt(SettingKey.CallQuality, q); 
			applyQuality(q);
		}
	}
	
	// Shared setup for both constructors: a Caller takes the stored quality unless low quality is
	// forced, which sets 0, while a Callee keeps its given quality; static counters and buffers
	// are reset because they outlive the previous call.
	@SuppressLint("InlinedApi")
	protected void initCall() {
		this.publishProgress(new String[] {"InstructionSetConnecting"});    	
		if (!Session.forceLowQuality && this.direction == CallerRole.Caller) {
			quality = Settings2.getInt(SettingKey.CallQuality);
		} else if (Session.forceLowQuality) {
			quality = 0;
		}	
		initialQuality = quality;
		this.callState = 0; // initializing
		this.echoCancel = Settings2.getBoolean(SettingKey.EchoCancel);
		if (sponsored) {
			startingCredit = (Session.getSponsorCredit(AppState.currentCall.getSponsorId())) / 100.0f;	
		} else {
			startingCredit = AppState.account.getCreditBalance();
		}
		String callee = AppState.currentCall.getDestination();    	
		// The user's own extension is always added as a participant; the peer is added only when
		// not an app user.
		Contact owner = new Contact("00" + String.valueOf(Settings2.getLong(SettingKey.UserExt)), true);
		ConferenceSupport.addParticipant(owner);
		if (!ConversationRecord.isAppUser(callee)) {
			Contact peer = new Contact(callee, true);
			ConferenceSupport.addParticipant(peer);
		}
		Calendar callCal = Calendar.getInstance();
		startTimeText = DateFormatter.formatDateTime(callCal);
		try	{
			Session.getContext().registerReceiver(phoneStateReceiver, 
					new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		} catch (Exception e) {
			Session.logError(TAG, "Unable to register IncomingCallReceiver", e);
		}		
		initSoundPool();
		Rejoiner.dataDisplay = Rejoiner.computeDataDisplay(isDialled());
		packetsReceived = 0;
		levelK = 1;
		levelL = 1;
		levelM = 1;
		for (int i = 0; i < 1600; i++){
			scratchBuffer[i] = 0;
		}
	
		for (int i = 0; i < silenceBuffer.length; i++){
			silenceBuffer[i] = 0;
		}
		for (int i = 0; i < keepAlivePacket.length; i++){
			keepAlivePacket[i] = 0;
		}
		
		initialIntervalSec = AppState.account.getInitialChargeInterval();
    	intervalSec = AppState.account.getChargeInterval();
    	minBuffer = defaultMinBuffer;
    	minBufferLimit = defaultMinBufferLimit;
	}
	
	// Maps the quality level to the Speex setting and applies it to the running encoder.
	protected void applyQuality(int action) {
		int q = Session.getSpeexQuality(action);    		
		speex.setQuality(q);
	}    
	
	// Opens an 8 kHz mono 16-bit stream track on the voice-call stream, with a buffer of 1280
	// bytes when the platform minimum is under 800; it needs Session.audioManager already set, as
	// runCall does, and returns true when the track is skipped.
	@SuppressLint("NewApi")
	public boolean initAudioTrack() {
		boolean initialized = true;
		minPlayBuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minPlayBuffer < 800) {
			minPlayBuffer = 1280;
		}
		if (!lowLatencySupported) {
			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minPlayBuffer, AudioTrack.MODE_STREAM);
			int streamMaxVolume = Session.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			Session.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamMaxVolume, 0);
			float maxVolume = AudioTrack.getMaxVolume();
			// setVolume exists from API 21; older versions set both channels through
			// setStereoVolume.
			if (Build.VERSION.SDK_INT >= 21) {
				audioTrack.setVolume(maxVolume);
			} else {
				audioTrack.setStereoVolume(maxVolume, maxVolume);
			}
			int state = audioTrack.getState();
			if (state != AudioTrack.STATE_INITIALIZED) {
				Session.logDebug(TAG, "AudioTrack initialization failed with error: " + state);
				initialized = false;
			} else {
				audioTrack.play();
			}
		}
		return initialized;
	}
	
	public void setCallState(int callState) {
		this.callState = callState;
	}
	
	public void sendInitPacket() {
		if (ConferenceSupport.channelId != -1) {
			byte[] pack;
			// && binds tighter than ||, so role byte 0 goes out for an outbound Caller or any
			// dialled call, and 1 for everyone else.
			if (this.outbound && this.direction == CallerRole.Caller || this.isDialled()) {
				pack = new byte[]{ConferenceSupport.channelId, 0x00};
				Session.logDebug(TAG,
						"Sending Init Packet: { " + (int) ConferenceSupport.channelId + ", 0 }");
			} else {
				pack = new byte[]{ConferenceSupport.channelId, 0x01};
				Session.logDebug(TAG,
						"Sending Init Packet: { " + (int) ConferenceSupport.channelId + ", 1 }");
			}
			udpConnection.send(pack, pack.length, false);
		}
	}
	
	// Drains every waiting datagram, handling a pending rejoin first, then decides whether
	// playback may run.
	protected void receivePackets() {
		do {
			// Rejoin details come from the current call for outbound calls and callees, and from
			// the reserve response for dialled calls; up to three attempts are made.
			if (rejoinPending && rejoinAllowed) {
				RejoinChecker rejoin  = new RejoinChecker(direction);
				long conversationId;
				int gateway;
				String node;
				if (this.outbound) {
					conversationId = AppState.currentCall.conversationId;
					Session.logDebug(TAG, "conversationId: " + AppState.currentCall.conversationId);
					gateway = AppState.currentCall.getGateway();
					node = AppState.currentCall.node;
				} else {
					UdpDetails session = RegistrationClient.getUdpDetails();
					if (direction == CallerRole.Callee) {
						conversationId = AppState.currentCall.conversationId;
						Session.logDebug(TAG, "conversationId: " + AppState.currentCall.conversationId);
						gateway = AppState.currentCall.getGateway();
						node = AppState.currentCall.node;						
					} else {
						NodeResponse r = session.getReserveResponse();
						conversationId = r.getConversationId();
						gateway = r.getTcpPort();
						node = r.getCalleeTerminal();
					}
				}
				boolean result = false;
				for (int index = 0; index < 3; index++) {
					result = rejoin.tryRejoin(conversationId, gateway, node);
					if (result) {
						break;
					}
				}
				Session.logDebug(TAG, "Rejoin: Result:" + result);		
				// On success the socket is replaced with one to the current call's server, and the
				// init packet is sent three times, 300 ms apart, on a side thread so the loop
				// keeps running.
				if (result) {
					if (udpConnection != null) {
						udpConnection.close();
						udpConnection = null;
					}
					String startIp = AppState.currentCall.getServerAddress();
					int startPort = AppState.currentCall.getUdpPort();
					udpConnection = new UdpConnection(startIp, startPort, 10);
					ExecutorService eService = Executors.newSingleThreadExecutor();                    
					eService.execute(new Runnable() { 
						@Override
						public void run() {
							for (int index = 0; index < 3; index++) {
								sendInitPacket();
								try {	
									Thread.currentThread();
									Thread.sleep(300);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
							}
						} 
					});
					eService.shutdown();
					Session.logDebug(TAG, "Rejoin: Wifi state changed.  Rejoining call as " + direction +
							", using udp ip " + startIp + ", and port " + startPort);
				} else {
					Session.logDebug(TAG, "Rejoin: Permission not given to rejoin as " 
							+ direction + " from the server, or the request failed.");
				}
				// Both flags clear whatever the result, so a failed rejoin is not retried until
				// requested again.
				Rejoiner.sessionActive = false;
				Rejoiner.rejoinPending = false;
			}
			// In drop-test mode with N above 0, every datagram whose running count is a multiple
			// of N is consumed unread, so N = 3 discards counts 0, 3 and 6; a discarded one also
			// ends this drain as if nothing had arrived.
			int dropN = Settings2.getInt(SettingKey.DropNPacket);
        	if (dropPacketsMode && dropN > 0) {
	        	if (dropN > 0) {
	        		if (receiveCount % dropN == 0) {  
	        			periodicPacket = udpConnection.receiveDiscarded(32766);
	                    if(periodicPacket != null) {
	                        receiveCount++;
	                    }
	                    incomingPacket = null;
	                } else {
                        incomingPacket = udpConnection.receive(32766);
                        if (incomingPacket != null) {
                            receiveCount++;
                        }
                    }
	        	}
        	} else {
        		incomingPacket = null;
				incomingPacket = udpConnection.receive(32766);
				if (incomingPacket != null) {
					receiveCount++;
				}
        	}
			// An empty receive ends the drain; the silence timer starts, and once it elapses the
			// call ends as dropped, with a different message when no network is available.
			if (incomingPacket == null) {
				silenceTimer.start();
				if (silenceTimer.hasElapsed()) {
					this.endReason = "CallDropped";
					stopRequested = true;
					if (!Session.isNetworkAvailable()) {
						publishProgress(new String[] { Strings.callDropped });
					} else { 
		                publishProgress(new String[] { CallActivity.callEndedText });
		            }
				}
				if(packetsReceived == 0)
					waitingForStart = true;
				break;
			}
			// Any datagram at all stops the silence timer.
			if (silenceTimer.isRunning()) {
				silenceTimer.stop();
			}
			final int cc = incomingPacket.getLength();
			addReceived(cc); 
			// Datagrams under 9 bytes before any audio is buffered count as initial silence,
			// exactly 229 bytes means a meta packet, and everything else is media.
			if (cc < 9 && packetsReceived == 0) {
				// Ignore Initial Input Samples
		    	initialSilence = true;
			} else if (cc == 229) {
				// Process Meta Data
				handleMeta(incomingPacket.getData()[0], incomingPacket.getData());
			} else {
				// Process Packet
				if (remoteHold) {
					// Audio arriving during remote hold means the peer has resumed.
					onPhoneIdle();
				}

				// The first media packet triggers a single VIDEO_SUPPORTED meta, sent only on
				// Wi-Fi for a VoIP call.
				if (!videoHandshakeSent) {
					// Notify the peer of video support
					videoHandshakeSent = true; 
					if (callActivity.isWifiConnected() && CallActivity.isVoipCall()) {
						udpConnection.sendMeta(MetaCode.VIDEO_SUPPORTED);
					}
				}
				handleIncomingPacket(incomingPacket);
			}
		} while (incomingPacket != null);
		// Playback starts once more than minBuffer packets are held; with minBuffer 0 it waits for
		// real audio after initial silence, and it is always off when none are held.
		if(packetsReceived > minBuffer) 
			this.playbackReady = true;
		if(waitingForStart && initialSilence && minBuffer == 0) {
			this.playbackReady = false;
			if (packetsReceived > 0) {
				this.initialSilence = false;
				this.waitingForStart = false;
			}
		}
		if (packetsReceived == 0)
			this.playbackReady = false;
	}
	
	// Reads one frame into the static micBuffer under stateLock, re-checking the recorder because
	// the phone-state receiver can release it between the first check and the lock.
	public void captureMic() {
		if (audioRecord != null) {
			synchronized (stateLock) {
				if (audioRecord != null)
					audioRecord.read(micBuffer, 0, 320);
			}
			recordMic(this.getRecordingPath());	
		}
	}
	
	// One native call per pass encodes the mic frame into sendBuffer and returns its length, and
	// decodes into playbackBuffer; before playback is ready no received packet is passed, and the
	// last flag follows the microphone's mute state.
	public void encodeFrame() {
		if (!playbackReady) {
			if (Session.audioManager.isMicrophoneMute()) {
				encodedLength = speex.appJNI(micBuffer, null, sendBuffer, playbackBuffer, frameIndex, playbackIndex, referenceBuffer, echoCancel, true, true);
			} else {
				encodedLength = speex.appJNI(micBuffer, null, sendBuffer, playbackBuffer, frameIndex, playbackIndex, referenceBuffer, echoCancel, true, false);
			}
		} else {
			if (Session.audioManager.isMicrophoneMute()) {
				encodedLength = speex.appJNI(micBuffer, jitterBuffer[jitterReadIndex], sendBuffer, playbackBuffer, frameIndex, playbackIndex, referenceBuffer, echoCancel, false, true);
			} else {
				encodedLength = speex.appJNI(micBuffer, jitterBuffer[jitterReadIndex], sendBuffer, playbackBuffer, frameIndex, playbackIndex, referenceBuffer, echoCancel, false, false);
			}
			playbackIndex++;
			if (playbackIndex == 5) {
				playbackIndex = 0;
			}
		}
		frameIndex++;
	}
	
	// Plays one decoded frame when ready, otherwise one frame of silence, so the track gets one
	// frame per pass either way; once five played frames bring bufferedUnits to a multiple of
	// five, a packet is used up.
	public void playFrame() {
		if (playbackReady) {
			if (!lowLatencySupported) {
				audioTrack.write(playbackBuffer, playbackIndex * 320, 320);
				recordSpeaker(playbackIndex * 320, false, this.getRecordingPath());
			}
			// bufferedUnitsLimit keeps the lowest frame count seen, which adjustBuffer later uses.
			bufferedUnits--;
			if (bufferedUnits < bufferedUnitsLimit) {
				bufferedUnitsLimit = bufferedUnits;
			}
			// A packet holds five frames
			if (bufferedUnits % 5 == 0) {
				// With 10 frames from two packets, the fifth frame played leaves 5, which frees
				// one slot.
				dropBufferedFrame();
				if (loopTimestamp >= lastAdjustMillis + adjustIntervalMillis) {
					adjustBuffer();
				}
			}
			initialSilence = false;
			waitingForStart = false;
		} else if (!lowLatencySupported) {
			audioTrack.write(silenceBuffer, 0, 320);
			recordSpeaker(0, true, this.getRecordingPath());
		}
	}
	
	// Acts every fifth pass, when frameIndex reaches 5 and resets.
	protected void sendFrame() {	
		if (frameIndex == 5) {
			frameIndex = 0;
			// Frames under 9 bytes are DTX silence; a keep-alive is sent instead, up to the skip limit
			if (!(encodedLength < 9 && skipCount < this.dtxSkipLimit)) {
				// Silent frames are those under 9 bytes: the first one sends a keep-alive, the
				// next ones only count, and once the count reaches dtxSkipLimit a silent frame is
				// sent normally; with a limit of 3 that is one keep-alive, three unsent, then one
				// sent.
				skipStarted = false;
				
				boolean dropVideoFrame = false;
				
				List<ByteBuffer> temp = null;
	            // One video list is taken per datagram; its first buffer rides ahead of the audio
	            // as a little-endian length, the video, then the encoded audio.
	            if(videoEnabled) {
	                temp = outgoingVideoQueue.poll();
	                if (outgoingVideoQueue.size() > 10)
	                    outgoingVideoQueue.clear();    
	                if (temp != null) {
	                    if (temp.size() > 0) {
	                        if (temp.get(0).array().length > 0) {
                                byte[] videoBytes = temp.get(0).array();
                                int videoLength = videoBytes.length;
                                
                                // The combined size plus header overhead must stay under 1500
                                // bytes: 1000 bytes of video and 60 of audio give 1092, sent as a
                                // 1064-byte payload; a larger one drops the video and sends the
                                // audio alone.
                                int expectedSize = videoLength + 4 + encodedLength + udpHeaderSize;
                                if (expectedSize < 1500) {
                                    // Little-endian video length, video frame, then the encoded audio
                                    byte[] sizeBits = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(videoLength).array(); 
                                    
                                    byte[] outPackets = new byte[videoLength + 4 + encodedLength];
                                    System.arraycopy(sizeBits, 0, outPackets, 0, 4);
                                    System.arraycopy(videoBytes, 0, outPackets, 4, videoLength);
                                    System.arraycopy(sendBuffer, 0, outPackets, 4 + videoLength, encodedLength);
                                    encodedLength = outPackets.length;
                                    System.arraycopy(outPackets, 0, sendBuffer, 0, encodedLength);
                                } else {
                                	String errStr = 
                                			"UDPLOSS: SEND: Dropping video frame that would result in datagram of size: "
                                			+ expectedSize + ".  Speex: "
                                			+ encodedLength + ", Video: " 
                                			+ videoLength;
                                    Session.logDebug(TAG, errStr);                                    
                                    dropVideoFrame = true;
                                }
	                        }
	                    }
	                }
	            }
	            String receiver = AppState.currentCall.getDestination();                    
	            if (StringUtils.isNumeric(receiver) 
	                    && (String.valueOf(Long.parseLong(receiver))).startsWith("1555")) {
	                receiver = String.valueOf(
	                        Session.resolveNumber(Long.parseLong(receiver)));
	            }
	        	// On a secure call the whole payload, video included, is replaced by its encrypted
	        	// form before sending.
	        	if (secureCall) {
	                byte[] origPacket = new byte[encodedLength];
	                System.arraycopy(sendBuffer, 0, origPacket, 0, encodedLength);
	                byte[] sendPacket = 
	                        encryptPacket(origPacket, Long.parseLong(receiver));
	                encodedLength = sendPacket.length;
	                System.arraycopy(sendPacket, 0, sendBuffer, 0, encodedLength);
	            }
	            /* Transmit UDP Packet */                    
	            udpConnection.send(sendBuffer, encodedLength, false);
	            // Only the main datagram counts toward bytesSent; the extra video datagrams below
	            // do not.
	            addSent(encodedLength);
	            skipCount = 0;
	            // The rest of the list's buffers go out one per datagram, encrypted on a secure
	            // call, and any of 1500 bytes or more is logged and skipped.
	            if (!dropVideoFrame && videoEnabled) {
	                if (temp != null) {
	                    if (temp.size() > 0) {
	                        if (temp.get(0).array().length > 0) {
	                            if (temp.get(0).get(0) != (byte) 0xFF
	                                    && temp.get(0).get(1) != (byte) 0xD8) {
	                                int frameCount = temp.size();
	                                new ConcurrentLinkedQueue<ByteBuffer>();
	                                for (int i = 1; i < frameCount; i++) {
	                                    byte[] frameData = temp.get(i).array();   
	                                    if (frameData.length < 1500) {
	                                        if (secureCall) {
	                                            byte[] origPacket = new byte[frameData.length];
	                                            System.arraycopy(frameData, 0, origPacket, 0, frameData.length);
	                                            byte[] sendPacket = 
	                                                    encryptPacket(origPacket, Long.parseLong(receiver));
	                                            udpConnection.send(sendPacket, sendPacket.length, false);
	                                        } else {
	                                            udpConnection.send(frameData, frameData.length, false);
	                                        }
	                                    } else {
	                                    	String errString = 
	                                    			"UDPLOSS: SEND: Dropping video frame that would result in datagram of size: " + 
	                                    			frameData.length + ".";
                                            Session.logDebug(TAG, errString);	
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	            }
			} else {
				// A silent stretch also discards pending outgoing video.
				if(!skipStarted) {
					udpConnection.send(keepAlivePacket, keepAliveLength, false);
					addSent(keepAliveLength);
					skipStarted = true;
				} else {
					skipCount++;
				}
				outgoingVideoQueue.clear();
			}
		}
	}
	
	// Drops packets that sat unused during the last window, namely the lowest packet count seen
	// minus minBufferLimit, so a low of 5 against a limit of 2 drops 3; frames are then added back
	// from the lowest frame count, and both lows reset to a full ring for the next six-second
	// window.
	protected void adjustBuffer() {
		int packetMoveCount = minPacketsInBuffer - minBufferLimit;
		int unitMoveCount = bufferedUnitsLimit - 2;
		Log.i(TAG, "Adjust: MIN: " + minBufferLimit + "  MinPacketsInBuffer: " + minPacketsInBuffer + "  PacketsToRemove: " + packetMoveCount);
		if (packetMoveCount > 0) {
			for (int i = 0; i < packetMoveCount; i++) {
				dropBufferedFrame();
			}
			unitMoveCount = bufferedUnitsLimit - (packetMoveCount * 5) - 2;
		}
		if (unitMoveCount > 0) {
			bufferedUnits += unitMoveCount;
		}
		lastAdjustMillis = System.currentTimeMillis();
		minPacketsInBuffer = 18;
		bufferedUnitsLimit = minPacketsInBuffer * 5;
	}
	
	// Frees the current read slot, with a wrap from 17 to 0, and records any new low in packets
	// held along with the frame count at that moment.
	protected void dropBufferedFrame() {
		jitterReadIndex++;
		if (jitterReadIndex >= 18)
			jitterReadIndex = jitterReadIndex - 18;
		packetsReceived--;
		if (minPacketsInBuffer > packetsReceived ) {
			minPacketsInBuffer = packetsReceived;
			bufferedUnitsLimit = bufferedUnits;
		}
	}
	
	// The two overrides below cast the task's untyped values to the Integer result and the String
	// commands.
	@Override
	protected void onPostExecute(Object p) {
		handlePostExecute((Integer) p);
	}
	
	@Override
	protected void onProgressUpdate(Object[] p) {
		handleProgress((String[]) p);
	}
	
	// Charges one interval at the role's per-minute rate: before initialIntervalSec has passed it
	// charges the first interval, so a rate of 0.10 with a 60-second first interval gives 0.10 up
	// front, and a 6-second interval then adds 0.01 per tick; the total is truncated to five
	// decimals and the display rounded up to two.
	protected void updateUnits() {
		float dRate;
        if(isDialled())
            dRate = getDialledRate(); 
        else
            dRate = getReceivedRate();
        long secondsElapsed = (SystemClock.elapsedRealtime() - callStartMillis) / 1000;
		if (secondsElapsed < initialIntervalSec) {
			intervalUnits = dRate * (initialIntervalSec / 60.0f);				
		} else {
			intervalUnits = dRate * (intervalSec / 60.0f);
			intervalUnits = round5(intervalUnits);
		}			
		totalUnits += intervalUnits;
		totalUnits = round5(totalUnits);
		displayUnits = round2(totalUnits);
		Session.logDebug(TAG, "Units " + intervalUnits + "      Total Consumed: " + totalUnits);
	}
	
	// Runs on the Timer thread; dataDisplay is re-checked each tick, since a quality change can
	// alter the rate, so the call may move between charging and showing data.
	public void tickUnits() {	
		dataDisplay = Rejoiner.computeDataDisplay(isDialled());
		if(dataDisplay) {                        
			this.publishProgress(new String[] { "UpdateData" });
		} else {
			updateUnits();
			this.publishProgress(new String[] { "UpdateUnits" });            
		}
	}
	
	// Updates the display without charging anything.
	public void refreshDisplay() {
		dataDisplay = Rejoiner.computeDataDisplay(isDialled());
		if(dataDisplay) {                        
			this.publishProgress(new String[] { "UpdateData" });
		} else {
			this.publishProgress(new String[] { "UpdateUnits" });            
		}
	}
	
	public float getRate() {
		return isDialled() ? getDialledRate() : getReceivedRate();
	}
	
	// Posts the prompt 15 seconds out, replacing any that is already pending.
	public void scheduleOffnetPrompt() {
		if (offnetPromptAllowed && ringbackEnabled) {
			Message msg = Message.obtain(promptHandler, OFFNET_PROMPT_ID, "");
			promptHandler.removeMessages(OFFNET_PROMPT_ID);
			promptHandler.sendMessageDelayed(msg, 15000);
		}
	}
	
	// Drops any pending prompt and hides one already on screen.
	protected void cancelOffnetPrompt() {
		promptHandler.removeMessages(OFFNET_PROMPT_ID);
		this.publishProgress(new String[] { "HideLineCallPrompt" });
	}
	
	public int getQuality() {
		return quality;
	}
	
	// Steps down from HIGHEST to HIGH to MEDIUM to LOW, vibrating on each change; at LOW, or at
	// any level outside these four, it only logs, though qualityChanged is still set.
	public void lowerQuality() {
		qualityChanged = true;
		if (quality == MetaCode.QUALITY_HIGHEST) {
			changeQuality(MetaCode.QUALITY_HIGH);
			this.publishProgress(new String[] {"UpdateQuality"});
			vibrate();
		} else if (quality == MetaCode.QUALITY_HIGH) {
			changeQuality(MetaCode.QUALITY_MEDIUM);
			this.publishProgress(new String[] {"UpdateQuality"});
			vibrate();
		} else if (quality == MetaCode.QUALITY_MEDIUM) {
			changeQuality(MetaCode.QUALITY_LOW);
			this.publishProgress(new String[] {"UpdateQuality"});
			vibrate();
		} else {
			Session.logDebug(TAG, "Quality set at minimum, unable to reduce further");
		}
	}
	
	// Steps up from LOW to MEDIUM to HIGH to HIGHEST, vibrating on each change; at HIGHEST, or at
	// any other level, it only logs.
	public void raiseQuality() {
		qualityChanged = true;
		if (quality == MetaCode.QUALITY_LOW) {
			changeQuality(MetaCode.QUALITY_MEDIUM);
			this.publishProgress(new String[] {"UpdateQuality"});
			vibrate();
		} else if (quality == MetaCode.QUALITY_MEDIUM) {
			changeQuality(MetaCode.QUALITY_HIGH);
			this.publishProgress(new String[] {"UpdateQuality"});
			vibrate();
		} else if (quality == MetaCode.QUALITY_HIGH) {
			changeQuality(MetaCode.QUALITY_HIGHEST);    	
			this.publishProgress(new String[] {"UpdateQuality"});
			vibrate();
		} else {
			Session.logDebug(TAG, "Quality set at maximum, unable to increase further");
		}
	}
	
	// Sent straight from the loop thread while on local hold, once per five-second interval.
	public void sendStandBy() {
		if (udpConnection != null) {
			udpConnection.sendMeta(MetaCode.STAND_BY);
			eventCount += 20;
		}
	}
}
