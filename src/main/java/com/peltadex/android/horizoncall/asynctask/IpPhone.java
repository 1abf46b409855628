/*
 * Runs one voice call over UDP as a background task. It sets up audio routing, places or accepts
 * the call, then loops: it reads microphone frames, passes them through the Speex wrapper, sends
 * encoded packets and plays decoded ones from a ring buffer. Along the way it charges credit on a
 * timer, counts data, and reports to the call screen through string instructions handled by
 * onProgressUpdate on the UI thread. Holds, resumes, quality changes and call end arrive as meta
 * packets or from UI and phone-state callbacks, which set flags the loop reads. Much of the state
 * is static, so each new instance resets shared fields such as quality, the local-call flag and
 * the buffer counters, and every exit from doInBackground goes through KillPhone.
 */
package com.peltadex.android.horizoncall.asynctask;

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
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.CallActivity;
import com.peltadex.android.horizoncall.layout.DialpadFragment;
import com.peltadex.android.horizoncall.layout.RecentsFragment;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.network.UDP;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.protocol.ClientRoutingReply;
import com.peltadex.android.horizoncall.protocol.MetaCommand;
import com.peltadex.android.horizoncall.support.CallDetails;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncall.support.ChargeType;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.PhoneModel;
import com.peltadex.android.horizoncall.support.RecentCall;
import com.peltadex.android.horizoncall.support.Speex;
import com.peltadex.android.horizoncall.support.WatchDog;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * Task types are no input, String progress instructions with an optional second argument, and an
 * Integer result. doInBackground returns 0 on a normal end, -1 when the user dials their own
 * number, -2 when CreateCall fails, and -3 when the recorder or Speex cannot start.
 */
public class IpPhone extends AbstractAsyncTask<Void, String, Integer>
{
	private static String logTag = IpPhone.class.getName();

	/**
	 * Audio is 8000 Hz mono 16-bit PCM, the same format the recorder and the AudioTrack are opened
	 * with.
	 */
	public static final int Format = AudioFormat.CHANNEL_IN_MONO;
	public static final int Encoding = AudioFormat.ENCODING_PCM_16BIT;
	public static final int SampleRate = 8000;
	/**
	 * One recorder shared by all instances. InitMic and ResetAudioSource replace it, and
	 * ReleaseMic releases and nulls it. Frame reads and the release both lock on IpPhone.class, so
	 * they cannot overlap.
	 */
	public static AudioRecord recorder = null;
	/**
	 * Looping calling tone; PlayCallingTone replaces it and StopCallTone releases and nulls it.
	 */
	protected static MediaPlayer calling = new MediaPlayer();

	/**
	 * Fallbacks in bytes, used when the larger of the preference and the platform minimum is under
	 * BufferTooSmall: 2240 is seven 320-byte frames for recording and 1280 is four frames for
	 * playback.
	 */
	protected static final int DefaultRecordingBufferSize = 2240;
	protected static final int DefaultPlayerBufferSize = 1280;
	protected static final int BufferTooSmall = 800;
	/**
	 * Sizes chosen by InitMic and InitPlayer, -1 until then; ResetAudioSource reopens the recorder
	 * with the stored recording size.
	 */
	private static int recordingBufferSize = -1;
	private static int trackBufferSize = -1;

	protected static final long ChargeOffset = 900; // 1 second minus 100 ms
	protected static final float OneMinute = 60000f;
	/**
	 * Ring capacity of PlaybackQueue in packets. At 100 ms a packet, 18 packets buffer up to 1.8 s
	 * of incoming audio, and PushPacket drops anything beyond that.
	 */
	protected static final int queueLength = 18;
	/**
	 * 320 bytes of 16-bit samples is 160 samples, which is 20 ms at 8000 Hz. Five frames make a
	 * packet, so the 1600-byte PacketSize covers 100 ms of PCM.
	 */
	protected static final int FrameSize = 320;
	protected static final int PacketSize = 1600;
	protected static final int FramesInPacket = 5;
	/**
	 * CheckSocket compares against MinPacketsToPlay with a strict greater-than, so with the
	 * default of 1, playback starts once two packets are queued.
	 */
	protected static int DEFAULT_MIN_PACKETS_TO_PLAY = 1;
	protected static int DEFAULT_MIN_PACKETS = 2;
	/**
	 * Frame floor kept by AdjustPlayback when it trims bufferedFrameCount.
	 */
	protected static final int MaxMinFrames = 2;

	protected static int PlaybackBufferPackets;
	protected static int PlaybackBufferFrames;
	protected static int RecordingBufferPackets;

	protected static int MaxMinPackets = DEFAULT_MIN_PACKETS; // The desired number of packets for PlaybackBuffer adjustment
	protected static int MinPacketsToPlay = DEFAULT_MIN_PACKETS_TO_PLAY; // The minimum packets we need in cache before we start playing audio
	protected static AudioManager audioManager;
	protected AudioTrack track = null;

	public static final int Status_Call_Setup = 0;
	public static final int Status_Wait_For_Answer = 1;
	public static final int Status_Call_Started = 2;
	public static final int Status_Call_Finished = 3;

	protected static final int UnitDisplayDecimalPlaces = 2;
	protected static final int UnitCountingDecimalPlaces = 3;

	/**
	 * Packets in PlaybackQueue, and frames still to play from them. PushPacket adds 1 and 5.
	 * CheckPlaybackBuffer removes one frame per loop pass, and PopPacket removes a packet each
	 * time the frame count reaches a multiple of five.
	 */
	private static int bufferedPacketCount;
	private static int bufferedFrameCount;

	public long startTime = 0;
	/**
	 * Loop timestamp written at the top of each pass and read by CheckPlaybackBuffer to decide
	 * when AdjustPlayback is due.
	 */
	private static long currentTime;

	/**
	 * Absolute elapsedRealtime deadlines. Each is advanced by its interval rather than reset from
	 * the current time, so a late pass catches up instead of drifting.
	 */
	protected long nextUpdateUI = 0;
	protected long nextChargeRecurringCost = 0;

	/**
	 * One of the Status_ values: Setup from InitIpPhone, Wait_For_Answer while CreateCall routes,
	 * Started before the audio loop, and Finished in the final cleanup.
	 */
	protected int status;

	protected Speex speex = new Speex();

	/**
	 * Receive watchdog. CheckSocket updates it on each empty read, ends the call when it reports a
	 * timeout, and stops it as soon as a packet arrives.
	 */
	protected WatchDog watchDog = new WatchDog(15000);

	/**
	 * Total units charged so far; each interval's charge is rounded up to three decimals before it
	 * is added.
	 */
	protected float voipUnitsConsumed = 0F;

	/**
	 * Byte totals include udpOverhead per packet and drive the data counter; totalCountSent is
	 * bumped by meta-packet sends instead.
	 */
	protected int runningCountTotal = 0;
	protected int totalCountSent = 0;
	protected int totalCountReceived = 0;
	protected int totalDataSent = 0;
	protected int totalDataReceived = 0;

	/**
	 * True when the call shows a data count rather than units; UpdateUI recomputes it every
	 * second.
	 */
	public static boolean isDataCount = false;
	protected static int updateUIInterval = 1000;
	/**
	 * Both hold seconds from the user info until InitIpPhone multiplies them into milliseconds.
	 */
	protected static int minCallTime = 1;
	protected static int chargeRecurringCostInterval = 1;
	/**
	 * Header bytes added to each counted packet: 20 for IPv4 plus 8 for UDP.
	 */
	protected final int udpOverhead = 28;

	/**
	 * isCallHeld means this side is held: the mic is released and StandBy meta packets are sent.
	 * putOnHold means the peer sent StandBy, so this side sends silence packets. Either flag
	 * pauses the audio path in the loop.
	 */
	protected boolean isCallHeld = false;
	protected boolean putOnHold = false;
	public boolean lineCall = false;
	protected boolean stopped = false;
	protected static boolean isLocalCall = false;

	protected boolean allowTransmutation = true;
	protected boolean isEchoCancel = false, usePreProcessor = false;
	protected static int standBys = 0;
	/**
	 * While held, a keep-alive goes out at most every 5000 ms, measured from
	 * previousStandbyPacketSent.
	 */
	protected static long sendStandbyPacketInterval = 5000;
	protected static long previousStandbyPacketSent = SystemClock.elapsedRealtime();
	protected static int standByTone, lineCallTone, lineCallToneStream, standByToneStream;
	protected UDP socket = null;

	protected CallActivity callActivity;
	protected boolean createCall;
	protected CallType callType;
	protected String callDate;

	/**
	 * runningBalance first holds the sponsor credit, set in CreateCall for sponsored calls. After
	 * each charge it holds the rounded total of units consumed, and the unit counter displays it.
	 */
	protected float startingCreditBalance;
	protected float runningBalance;
	/**
	 * Static quality level. GetCoefValue maps 0, 1 and anything else to the low, medium and high
	 * rates. Constructors, meta packets and SetQuality all overwrite it.
	 */
	public static int quality;
	protected ChargeType chargeType;
	protected static SoundPool sounds;
	protected static int soundPriority = 1;

	/**
	 * Running sum and count of coefficient samples, taken once a second, for GetAverageCoef.
	 */
	protected double coefsTaken = 0;
	protected double aggregatedCoefs = 0;

	/**
	 * Shared scratch buffers handed to the Speex wrapper: a 320-byte mic frame in, encoded output
	 * of up to 229 bytes, a 1600-byte decoded packet of five frames, and the echo-cancelled
	 * output.
	 */
	protected static byte[] recordingBuffer = new byte[FrameSize];
	protected static byte[] encodedBuffer = new byte[229];
	protected static byte[] decodedBuffer = new byte[PacketSize];
	protected static byte[] echoCancelledBuffer = new byte[FrameSize];
	/**
	 * Zero-filled silence. SilenceFrame is played when nothing is queued. The first
	 * SpeexSilenceLength bytes of SpeexSilencePacket go out as a 4-byte DTX or keep-alive packet,
	 * which CheckSocket treats as DTX when nothing is buffered.
	 */
	protected static byte[] SilenceFrame = new byte[FrameSize];
	protected static byte[] SilencePacket = new byte[PacketSize];
	protected static byte[] SpeexSilencePacket = new byte[229];
	protected static int SpeexSilenceLength = 4;

	protected boolean isSponsoredCall;
	/**
	 * Sponsor credit arrives in hundredths from the routing reply. sponsorCredit holds the same
	 * amount in units, so 250 becomes 2.5, and each charge decrements it.
	 */
	protected long advertID;
	protected int startingSponsorCredit;
	protected float sponsorCredit;

	protected String serverIP;
	protected int serverPort;

	/**
	 * AdjustPlayback runs at most once per analysePeriod ms, and is checked only at packet
	 * boundaries.
	 */
	long analysePeriod = 6000;
	long previousCheckAdjustPlayback = SystemClock.elapsedRealtime();

	/**
	 * Delegates to the two-argument constructor, which takes the advert ID from the sponsored call
	 * details.
	 */
	public IpPhone(CallActivity callActivity, boolean allowTransmutation, long advertID)
	{
		this(callActivity, allowTransmutation);
	}

	/**
	 * Sets up an outgoing call. createCall and quality are set before InitIpPhone because it reads
	 * them through IsCountingData.
	 */
	public IpPhone(CallActivity callActivity, boolean allowTransmutation)
	{
		super();
		this.callActivity = callActivity;
		createCall = true;
		callType = CallType.DIALLED;
		quality = Preferences.getInt(Preference.CallQuality);
		this.allowTransmutation = allowTransmutation;
		isLocalCall = false;
		isSponsoredCall = ServerHub.callDetails.IsSponsoredCall();
		if (isSponsoredCall)
		{
			advertID = ServerHub.callDetails.GetAdvertID();

		}
		CallManager.UpdateLastActive();

		InitIpPhone();
	}

	/**
	 * Samples the outgoing-call coefficient for the current quality, whatever the call direction.
	 */
	protected void AggregateCoefs()
	{
		coefsTaken++;
		aggregatedCoefs += GetCoefValue();
	}

	/**
	 * Mean of the samples. Before any sample is taken the division is 0/0 in double arithmetic,
	 * which yields NaN.
	 */
	public double GetAverageCoef()
	{
		double averageCoef;
		averageCoef = aggregatedCoefs / coefsTaken;
		return averageCoef;
	}

	/**
	 * Sets up an answered call with the caller's quality. The static isLocalCall is set before
	 * InitIpPhone because IsCountingData returns true for any local call. The server address and
	 * port are stored after initialisation.
	 */
	public IpPhone(CallActivity callActivity, String serverIP, int udpPort, byte callerQuality, boolean isLocalCall) throws UnknownHostException, SocketException
	{
		super();
		this.callActivity = callActivity;
		createCall = false;
		callType = CallType.ANSWERED;
		quality = callerQuality;
		isSponsoredCall = false;
		IpPhone.isLocalCall = isLocalCall;

		InitIpPhone();
		this.serverIP = serverIP;
		this.serverPort = udpPort;
		Session.logMessage(logTag, "UDP Port: " + serverPort);
	}

	/**
	 * Creates a five-stream pool on the music stream and loads two tones. StopCallTone releases
	 * the pool and sets it to null, so the hold instruction reloads it before playing.
	 */
	private void LoadSounds()
	{
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		lineCallTone = sounds.load(Session.getContext(), R.raw.signal_warning, soundPriority);
		standByTone = sounds.load(Session.getContext(), R.raw.voice_quality, soundPriority);
	}

	/**
	 * Selects data counting instead of unit charging when any of these hold: a local call, an
	 * outgoing call whose coefficient for the current quality is 0, a user who is not prepaid, or
	 * an answered call for a user without MT charging.
	 */
	public static boolean IsCountingData(boolean userCreatedCall)
	{
		return isLocalCall || (userCreatedCall && GetCoefValue() == 0) || !ServerHub.userInfo.isPrepaid || (!userCreatedCall && !ServerHub.userInfo.UsesMTCharging());
	}

	public static boolean IsLocalCall()
	{
		return isLocalCall;
	}

	@SuppressLint("InlinedApi")
	protected void InitIpPhone()
	{
		status = Status_Call_Setup;

		isEchoCancel = Preferences.getBoolean(Preference.EchoCancel);
		usePreProcessor = true;

		startingCreditBalance = ServerHub.userInfo.GetCreditBalance();
		callDate = Convert.GetGMTString(Calendar.getInstance());

		audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
		// Some models get the in-call mode; otherwise API 11 and later get in-communication.
		// KillPhone restores normal mode only for models matching ChangeVoIPProfile or
		// ShouldSetModeInCommunication.
		if (PhoneModel.ChangeVoIPProfile())
		{
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
		else
		{
			if (Build.VERSION.SDK_INT >= 11)
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMicrophoneMute(false);

		// Monitors for incoming calls so it knows to put an active call on hold
		try
		{
			Session.getContext().registerReceiver(incomingCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Unable to register IncomingCallReceiver", ex);
		}
		LoadSounds();
		// Decided with the flags the constructor has already set, and recomputed each second by
		// UpdateUI.
		isDataCount = IsCountingData(createCall);

		bufferedPacketCount = 0;

		RecordingBufferPackets = 1;
		PlaybackBufferPackets = 1;
		PlaybackBufferFrames = 1;

		int x;

		for (x = 0; x < PacketSize; x++)
			SilencePacket[x] = 0;

		for (x = 0; x < SilenceFrame.length; x++)
			SilenceFrame[x] = 0;

		for (x = 0; x < SpeexSilencePacket.length; x++)
			SpeexSilencePacket[x] = 0;

		// User info gives seconds. For example, a 60 s minimum and a 6 s increment become 60000
		// and 6000 ms, the units the charge schedule and cost formulas expect.
		minCallTime = ServerHub.userInfo.GetCallMinTime() * 1000;
		chargeRecurringCostInterval = ServerHub.userInfo.GetCallIncrementalTime() * 1000;

		// Restores the jitter defaults, because both are static and survive from earlier calls.
		MinPacketsToPlay = DEFAULT_MIN_PACKETS_TO_PLAY;
		MaxMinPackets = DEFAULT_MIN_PACKETS;
	}

	public boolean InitPlayer()
	{
		boolean success = false;
		// Need to determine the minimum buffer size
		int minBufferSize = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int userBufferSize = Preferences.getInt(Preference.PlaybackBufferSize);
		trackBufferSize = Math.max(userBufferSize, minBufferSize);
		// Sizes below BufferTooSmall fall back to DefaultPlayerBufferSize
		if (trackBufferSize < IpPhone.BufferTooSmall)
			trackBufferSize = IpPhone.DefaultPlayerBufferSize;
		Preferences.setInt(Preference.PlaybackBufferSize, trackBufferSize);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SampleRate, AudioFormat.CHANNEL_OUT_MONO, Encoding, trackBufferSize, AudioTrack.MODE_STREAM);

		int state = track.getState();
		if (state != AudioTrack.STATE_INITIALIZED)
		{
			Session.logMessage(logTag, "AudioTrack initialization failed with error: " + state);
		}
		else
		{
			track.play();
			success = true;
		}
		return success;
	}

	@SuppressLint("InlinedApi")
	public static boolean InitMic()
	{
		boolean success = false;

		int minBufferSize = AudioRecord.getMinBufferSize(SampleRate, Format, Encoding);
		int userBufferSize = Preferences.getInt(Preference.RecordingBufferSize);
		recordingBufferSize = Math.max(userBufferSize, minBufferSize);
		// Sizes below BufferTooSmall fall back to DefaultRecordingBufferSize
		if (recordingBufferSize < BufferTooSmall)
			recordingBufferSize = DefaultRecordingBufferSize;
		Preferences.setInt(Preference.RecordingBufferSize, recordingBufferSize);
		int inputSource = 0;
		if (Build.VERSION.SDK_INT >= 11)
			inputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		for (int x = inputSource; x <= MediaRecorder.AudioSource.VOICE_COMMUNICATION; x++)
		{
			recorder = new AudioRecord(x, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);

			int state = recorder.getState();
			if (state == AudioRecord.STATE_INITIALIZED)
			{
				recorder.startRecording();
				success = true;
				break;
			}
			else
			{
				Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + x);
			}
		}
		return success;
	}

	@SuppressLint("InlinedApi")
	public static void ResetAudioSource()
	{
		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			recorder.stop();
		recorder.release();

		int inputSource = 0;
		if (Build.VERSION.SDK_INT >= 11)
			inputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		for (int x = inputSource; x <= MediaRecorder.AudioSource.VOICE_COMMUNICATION; x++)
		{
			recorder = new AudioRecord(x, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);

			if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
			{
				recorder.startRecording();
				break;
			}
			else
			{
				Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + x);
			}
		}
	}

	/**
	 * Only a number starting with a single "#" (not "##") is not a line call. "#123" gives false,
	 * while "##5", "0044...", "+44...", "123" and an empty string all give true.
	 */
	protected boolean IsLineCall(String phoneNumber)
	{
		boolean returnValue = false;
		if (phoneNumber.startsWith("##"))
			returnValue = true;
		else if (phoneNumber.startsWith("00"))
			returnValue = true;
		else if (phoneNumber.startsWith("+"))
			returnValue = true;
		else if (!phoneNumber.startsWith("#"))
			returnValue = true;
		return returnValue;
	}

	/**
	 * Plays the warning tone and then blocks the calling thread for 2 s in one of two cases: a
	 * prepaid user with a non-zero rate, or a non-prepaid user on a line call with transmutation
	 * off. The two cases exclude each other, so at most one wait happens. PlayLineCallTone does
	 * nothing while the sound pool is null.
	 */
	protected void VibrateIfCharged(boolean callingLine, boolean allowTransmutation)
	{
		try
		{
			if (ServerHub.userInfo.isPrepaid)
			{
				if (GetChrageRate() > 0.0)
				{
					PlayLineCallTone();
					try
					{
						synchronized (this)
						{
							wait(2000);
						}
					}
					catch (InterruptedException e)
					{
						Session.logMessage(logTag, "Error during wait()", e);
					}
				}
			}
			if (!ServerHub.userInfo.isPrepaid && callingLine && !allowTransmutation)
			{
				PlayLineCallTone();
				try
				{
					synchronized (this)
					{
						wait(2000);
					}
				}
				catch (InterruptedException e)
				{
					Session.logMessage(logTag, "Error during wait()", e);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
		catch (SecurityException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
		catch (IllegalStateException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
	}

	/**
	 * Replaces the static player with a new looping one on the music stream, playing the raw
	 * calling resource; StopCallTone releases it.
	 */
	public static void PlayCallingTone()
	{
		try
		{
			Uri alert = Uri.parse("android.resource://" + Session.PackageName + "/raw/calling");
			calling = new MediaPlayer();
			calling.setAudioStreamType(AudioManager.STREAM_MUSIC);
			calling.setDataSource(Session.getContext(), alert);
			calling.prepare();
			calling.setLooping(true);
			calling.start();
		}
		catch (IOException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
	}

	/**
	 * Releases the sound pool and the calling player and nulls both, so a second call skips them.
	 * The next tone needs LoadSounds or PlayCallingTone again.
	 */
	public static void StopCallTone()
	{
		try
		{
			if (sounds != null)
			{
				sounds.stop(lineCallToneStream);
				sounds.stop(standByTone);
				sounds.unload(lineCallToneStream);
				sounds.unload(standByToneStream);
				sounds.release();
				sounds = null;
			}
			if (calling != null)
			{
				if (calling.isPlaying())
					calling.stop();
				calling.release();
				calling = null;
			}
		}
		catch (IllegalStateException e)
		{
			Session.logMessage(logTag, "StopTone", e);
		}
	}

	/**
	 * When a regular phone call rings, this call is held by releasing the mic; the idle state
	 * resumes it. Idle can also arrive with no hold before it, and then ResumeCall only clears
	 * flags and reposts the number.
	 */
	private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.hasExtra(TelephonyManager.EXTRA_STATE))
			{
				String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
				{
					IpPhone.this.HoldCall();
				}
				else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
				{
					IpPhone.this.ResumeCall();
				}
			}
		}
	};
	/**
	 * receivedDTX and playbackBufferWasEmpty together let CheckSocket keep playback off after a
	 * silence packet arrives on an empty buffer, when MinPacketsToPlay is 0.
	 */
	protected boolean receivedDTX = false;
	/**
	 * encodedFrameCount counts the frames fed to the encoder for the current packet (0 to 5).
	 * decodedFrameIndex is the frame of the head packet being decoded.
	 */
	protected int encodedBytes = 0, encodedFrameCount = 0;
	protected int decodedFrameIndex = 0;
	protected boolean playbackBufferWasEmpty = false;
	protected boolean shouldPlayback = false;
	/**
	 * Most consecutive silent packets left unsent after the first DTX packet; read from
	 * preferences when the instance is created.
	 */
	private int dtxSkipMax = Preferences.getInt(Preference.DtxSkip);
	private int dtxSkipCounter = 0;
	private boolean sendDTX = false;
	/**
	 * Ring of received packets. PushPacket writes at tail and PopPacket advances head;
	 * bufferedPacketCount, not head and tail, tells a full queue from an empty one.
	 */
	protected byte[][] PlaybackQueue = new byte[queueLength][229];
	protected int head = 0, tail = 0;
	/**
	 * Lowest packet and frame counts seen since the last AdjustPlayback. They start at queueLength
	 * and 90 frames, so any real count lowers them.
	 */
	protected int minPacketsInPlaybackBuffer = queueLength;
	protected int minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer * FramesInPacket;
	DatagramPacket packet;
	int minBufferedPacket;

	@Override
	protected Integer doInBackground(Void... arg0)
	{
		int returnCode = 0;
		try
		{
			startingCreditBalance = ServerHub.userInfo.GetCreditBalance();
			Session.SetCallEnded(false);

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			if (createCall)
			{
				String dialledNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(Session.GetLastNumberDialled());
				String userNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(ServerHub.userInfo.GetUserExt() + "");
				// Dialling the user's own extension, with both numbers completed the same way,
				// ends the call at once with Busy and code -1.
				if (dialledNumber.equalsIgnoreCase(userNumber))
				{
					CallActivity.SetErrorMessage("Busy");
					return -1;
				}
				if (!CreateCall(allowTransmutation))
				{
					returnCode = -2;
					StopCallTone();
					return returnCode;
				}
				StopCallTone();
				socket = new UDP(ServerHub.callDetails.GetUDPIP(), ServerHub.callDetails.GetUDPPort(), 10, true);
			}
			else
			{
				socket = new UDP(ServerHub.callDetails.GetUDPIP(), ServerHub.callDetails.GetUDPPort(), 10, true);
			}
			startTime = SystemClock.elapsedRealtime();
			publishProgress("SetTimer");

			ChargeInitialCost();
			UpdateUI();
			nextUpdateUI = startTime + updateUIInterval;
			// The first recurring charge falls ChargeOffset before the minimum period ends, so a
			// 60000 ms minimum gives 59100 ms after start. Later charges follow every
			// chargeRecurringCostInterval.
			nextChargeRecurringCost = startTime + minCallTime - ChargeOffset;
			Session.SetCallInProgress(true);

			InitPlayer();
			InitMic();

			// When a conversation id is set, a 2-byte header packet goes out first: the id, then 0
			// for the caller or 1 for the answering side. The caller's 0 comes from Java
			// zero-filling new arrays.
			if (CallDetails.conversationId != -1)
			{
				byte[] mutliplexData;

				if (createCall)
				{
					mutliplexData = new byte[2];
					mutliplexData[0] = CallDetails.conversationId;

				}
				else
				{
					mutliplexData = new byte[2];
					mutliplexData[0] = CallDetails.conversationId;
					mutliplexData[1] = 1;
				}
				socket.SendPacket(mutliplexData, mutliplexData.length);
			}

			// If InitMic could not initialise the recorder, the call ends here with code -3.
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
			{
				publishProgress(CallActivity.Error_Audio_Error);
				returnCode = -3;
				return returnCode;
			}

			int RelativeQuality = Session.GetRelativeQuality(quality);
			int echoTailLenght = Preferences.getInt(Preference.EchoTailLength);
			// Echo delay buffer is the preference plus MinPacketsToPlay × 5 frames. Two models
			// instead force echo cancelling on with fixed tail and buffer values.
			int echoBufferSize = Preferences.getInt(Preference.EchoDelayBufferSize) + MinPacketsToPlay * FramesInPacket;

			if (PhoneModel.IsMI1())
			{
				Preferences.setBoolean(Preference.EchoCancel, true);
				isEchoCancel = true;
				echoTailLenght = 800;
				echoBufferSize = 18 + MinPacketsToPlay * FramesInPacket;
			}
			else if (PhoneModel.IsLGLTEWarp())
			{
				Preferences.setBoolean(Preference.EchoCancel, true);
				isEchoCancel = true;
				echoTailLenght = 800;
				echoBufferSize = 20 + MinPacketsToPlay * FramesInPacket;
			}

			try
			{
				// A missing native codec library shows up as UnsatisfiedLinkError and ends the
				// call with -3.
				speex.Start(RelativeQuality, echoTailLenght, echoBufferSize);
			}
			catch (UnsatisfiedLinkError error)
			{
				returnCode = -3;
				return returnCode;
			}
			publishProgress("UpdateQuality");
			publishProgress("UpdateChargeRate");

			status = Status_Call_Started;

			long nextWriteToLog = 0;
			long writeToLogInterval = 1000;
			// Runs until stopped is set (end call, a Stop or OutOfCredit meta packet, a watchdog
			// timeout, or exhausted credit) or the session's call-in-progress flag is cleared.
			while (!stopped && Session.IsCallInProgress())
			{
				
				currentTime = SystemClock.elapsedRealtime();
				
				if (currentTime >= nextUpdateUI)
				{
					UpdateUI();
					nextUpdateUI += updateUIInterval;
				}
				// If it is time to charge for the call, do it
				if (currentTime >= nextChargeRecurringCost)
				{
					ChargeRecurringCost();
					nextChargeRecurringCost += chargeRecurringCostInterval;
				}
				if (!isCallHeld && !putOnHold)
				{
					// Order per pass: drain incoming packets, read one mic frame, encode it and
					// decode one frame of the head packet, send a packet every fifth frame, then
					// play one frame or silence.
					CheckSocket();
					CheckRecordingBuffer();
					JNI();
					SendPacket();
					CheckPlaybackBuffer();
					if (currentTime >= nextWriteToLog)
					{
						// The coefficient is sampled once a second while audio is active, and not
						// while held.
						AggregateCoefs();
						nextWriteToLog = currentTime + writeToLogInterval;
					}
				}
				else
				{
					if (currentTime >= previousStandbyPacketSent + sendStandbyPacketInterval)
					{
						if (isCallHeld)
							SendStandBy();
						else if (putOnHold)
						{
							socket.SendPacket(SpeexSilencePacket, SpeexSilenceLength);
							CountSent(SpeexSilenceLength);
							CheckSocket();
						}
						previousStandbyPacketSent = SystemClock.elapsedRealtime();
					}
					// Sleep for half a second while the call is on hold
					synchronized (this)
					{
						wait(500);
					}
				}
			} // End While

		}
		catch (Exception ex)
		{
			// Any exception ends the call through the same cleanup as a normal end.
			stopped = true;
			Session.logMessage(logTag, "IpPhone Main", ex);
		}
		finally
		{
			// Each return path above also passes through here, so it too reaches KillPhone.
			Session.SetCallInProgress(false);
			status = Status_Call_Finished;
			stopped = true;
			KillPhone();
		}
		return returnCode;
	}

	/**
	 * Formats the whole seconds elapsed since startTime, so 125 s shows as "02:05".
	 */
	public String GetCallTime()
	{
		String callTime = "";
		if (startTime < 0)
			callTime = "00:00";
		else
		{
			int duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
			callTime = GetDurationString(duration);
		}
		return callTime;
	}

	/**
	 * 3725 s gives 1 hour, and the remaining 125 s give 2 minutes 5 seconds, so "01:02:05". Hours
	 * appear only when non-zero, so 65 s gives "01:05".
	 */
	public String GetDurationString(int duration)
	{
		String callTime = "";
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		hours = duration / 3600;

		duration = duration % 3600;
		minutes = duration / 60;
		seconds = duration % 60;

		if (hours > 0)
		{
			callTime = (hours < 10 ? "0" : "") + hours + ":";
		}
		callTime += (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
		return callTime;
	}

	/**
	 * Drains every waiting datagram before returning, then decides whether playback should run.
	 * Empty reads feed the watchdog, and an arriving packet stops it.
	 */
	protected void CheckSocket()
	{
		do
		{
			packet = socket.RecievePacket(229);
			if (packet == null)
			{
				watchDog.Update();
				if (watchDog.IsTimedOut())
				{
					stopped = true;
					publishProgress(CallActivity.Text_Call_Ended);
				}
				if (bufferedPacketCount == 0)
					playbackBufferWasEmpty = true;
				break;
			}
			else
			{
				if (watchDog.IsStarted())
					watchDog.Stop();
			}
			int len = packet.getLength();
			CountReceived(len);

			// A packet under 9 bytes counts as DTX only while nothing is buffered; otherwise it
			// falls through to the audio branch and is queued.
			if (len < 9 && bufferedPacketCount == 0)
			{
				receivedDTX = true;
			}

			else if (len == 229)
			{
				// Packets of exactly 229 bytes carry a meta command in their first byte.
				ProcessMetaPacket(packet.getData()[0]);

			}
			else
			{
				// Audio from the peer ends a standby that the peer requested.
				if (putOnHold)
					ResumeCall();
				PushPacket(packet);
			}
		}
		while (packet != null);
		// With the default MinPacketsToPlay of 1, playback starts at two buffered packets and
		// continues until the buffer empties.
		if (bufferedPacketCount > MinPacketsToPlay)
			shouldPlayback = true;

		// Applies only when MinPacketsToPlay is 0. After silence on an empty buffer, playback
		// stays off for this pass; the flags clear once a packet is queued, so the next pass can
		// start playback.
		if (playbackBufferWasEmpty && receivedDTX && MinPacketsToPlay == 0)
		{
			shouldPlayback = false;
			if (bufferedPacketCount > 0)
			{
				receivedDTX = false;
				playbackBufferWasEmpty = false;
			}
		}

		if (bufferedPacketCount == 0)
			shouldPlayback = false;
	}

	/**
	 * Reads one 320-byte frame into the shared buffer, and skips the read once the recorder has
	 * been released.
	 */
	public void CheckRecordingBuffer()
	{
		synchronized (IpPhone.class)
		{
			if (recorder != null)
				recorder.read(recordingBuffer, 0, FrameSize);
		}
	}

	/**
	 * Passes one mic frame to the Speex wrapper. When playback is on it also passes the head
	 * queued packet, otherwise null, plus flags for playback off and mic mute. encodedFrameCount
	 * rises on every call and SendPacket resets it at five; decodedFrameIndex cycles 0 to 4, and
	 * only while playing.
	 */
	public void JNI()
	{
		if (!shouldPlayback)
		{
			if (audioManager.isMicrophoneMute())
				encodedBytes = speex.appJNI(recordingBuffer, null, encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, true, true, usePreProcessor);
			else
				encodedBytes = speex.appJNI(recordingBuffer, null, encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, true, false, usePreProcessor);
		}
		else
		{
			if (audioManager.isMicrophoneMute())
				encodedBytes = speex.appJNI(recordingBuffer, PlaybackQueue[head], encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, false, true, usePreProcessor);
			else
				encodedBytes = speex.appJNI(recordingBuffer, PlaybackQueue[head], encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, false, false, usePreProcessor);

			decodedFrameIndex++;
			if (decodedFrameIndex == FramesInPacket)
				decodedFrameIndex = 0;
		}
		encodedFrameCount++;

	}

	/**
	 * Writes exactly one 320-byte frame per pass, decoded audio or silence, so the track receives
	 * one frame for each mic frame read. When the frame count drops to a multiple of five, the
	 * head packet is consumed: counts 10, 9, 8, 7, 6, 5 pop the first packet at 5. Adjustment is
	 * checked only at those boundaries.
	 */
	public void CheckPlaybackBuffer()
	{
		if (shouldPlayback)
		{
			track.write(decodedBuffer, decodedFrameIndex * FrameSize, FrameSize);
			bufferedFrameCount--;
			if (bufferedFrameCount < minFramesInPlaybackBuffer)
				minFramesInPlaybackBuffer = bufferedFrameCount;
			if (bufferedFrameCount % FramesInPacket == 0)
			{
				PopPacket();
				if (currentTime >= previousCheckAdjustPlayback + analysePeriod)
					AdjustPlayback();
			}
			receivedDTX = false;
			playbackBufferWasEmpty = false;
		}
		else
		{
			track.write(SilenceFrame, 0, FrameSize);
		}

	}

	/**
	 * Sends once every five encoded frames. With dtxSkipMax 3, a run of silent packets goes: the
	 * first sends the 4-byte silence packet, the next three are skipped (counter 1, 2, 3), and the
	 * fifth sends its encoded data and resets the counter. A dtxSkipMax of 0 sends every packet
	 * encoded.
	 */
	protected void SendPacket()
	{

		if (encodedFrameCount == FramesInPacket)
		{
			encodedFrameCount = 0;
			if (encodedBytes < 9 && dtxSkipCounter < dtxSkipMax)
			{
				if (!sendDTX)
				{
					socket.SendPacket(SpeexSilencePacket, SpeexSilenceLength);
					CountSent(SpeexSilenceLength);
					sendDTX = true;
				}
				else
					dtxSkipCounter++;
			}
			else
			{
				sendDTX = false;
				socket.SendPacket(encodedBuffer, encodedBytes);
				CountSent(encodedBytes);
				dtxSkipCounter = 0;
			}
		}
	}

	/**
	 * Trims latency down to the lowest fill seen in the last period. With a minimum of 5 packets
	 * and 27 frames, 5 − 2 = 3 packets are popped, then 27 − 15 − 2 = 10 frames are taken off the
	 * frame count. The minimums then reset for the next period.
	 */
	protected void AdjustPlayback()
	{
		int packetsToRemove = 0;
		int framesToRemove = 0;
		packetsToRemove = minPacketsInPlaybackBuffer - MaxMinPackets;
		framesToRemove = minFramesInPlaybackBuffer - MaxMinFrames;
		if (packetsToRemove > 0)
		{
			for (int x = 0; x < packetsToRemove; x++)
			{
				PopPacket();
			}
			framesToRemove = minFramesInPlaybackBuffer - (packetsToRemove * FramesInPacket) - MaxMinFrames;
		}
		if (framesToRemove > 0)
		{
			bufferedFrameCount -= framesToRemove;
		}
		previousCheckAdjustPlayback = SystemClock.elapsedRealtime();
		minPacketsInPlaybackBuffer = queueLength;
		minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer * FramesInPacket;
	}

	/**
	 * Advances head with wraparound and records a new packet low mark, together with the current
	 * frame count.
	 */
	protected void PopPacket()
	{
		head++;
		if (head >= queueLength)
			head -= queueLength;
		bufferedPacketCount--;
		if (minPacketsInPlaybackBuffer > bufferedPacketCount)
		{
			minPacketsInPlaybackBuffer = bufferedPacketCount;
			minFramesInPlaybackBuffer = bufferedFrameCount;
		}
	}

	/**
	 * Drops the packet when 18 are already queued. Otherwise it stores the packet's data array at
	 * tail and adds one packet and five frames.
	 */
	protected void PushPacket(DatagramPacket packet)
	{
		if (bufferedPacketCount < queueLength)
		{
			PlaybackQueue[tail] = packet.getData();
			tail++;
			if (tail >= queueLength)
				tail -= queueLength;
			bufferedPacketCount++;
			bufferedFrameCount += FramesInPacket;
		}
	}

	/**
	 * 0.1234567 becomes 0.12345. Going through Float.toString uses the float's shortest decimal
	 * form rather than its exact binary value.
	 */
	public static float RemoveInsignificantDigits(float floatToScale)
	{
		// Truncates to 5 decimal places
		return new BigDecimal(Float.toString(floatToScale)).setScale(5, BigDecimal.ROUND_DOWN).floatValue();
	}

	/**
	 * ROUND_CEILING rounds toward positive infinity, so 0.0012 at three places becomes 0.002, and
	 * a positive charge is never rounded down.
	 */
	public static float Round(float floatToScale, int numberOfDecimalPlaces)
	{
		// Rounds a float up to the number of decimal places desired
		return new BigDecimal(Float.toString(floatToScale)).setScale(numberOfDecimalPlaces, BigDecimal.ROUND_CEILING).floatValue();
	}

	/**
	 * Refreshes the timer and whichever counter IsCountingData selects.
	 */
	protected void UpdateUI()
	{
		publishProgress("SetTimer");
		isDataCount = IsCountingData(createCall);
		if (isDataCount)
			publishProgress("UpdateData");
		else
			publishProgress("UpdateUnits");
	}

	protected enum Credit
	{
		OK, Low, Out;
	}

	/**
	 * Checks only users who cannot call without credit. A balance at or below 1e-08 counts as
	 * empty. Low means the next charge would empty it: a balance of 0.003 and a cost of 0.005
	 * leave -0.002. Sponsored calls test the sponsor credit instead of the user balance.
	 */
	protected Credit CheckOutOfCredit(float intervalCost)
	{
		Credit outOfCredit = Credit.OK;
		if (!ServerHub.userInfo.CanPlaceCallWithNoCredit())
		{
			float currentBalance = 0;
			if (isSponsoredCall)
				currentBalance = sponsorCredit;
			else
				currentBalance = ServerHub.userInfo.GetCreditBalance();
			Session.logMessage("CheckOutOfCredit", "CurrentBalance: " + currentBalance);
			if (currentBalance <= 1e-08F)
			{
				Session.logMessage("CheckOutOfCredit", "Out of Credit!!");
				outOfCredit = Credit.Out;
			}
			else
			{
				float balanceAfterCharge = currentBalance - intervalCost;
				if (balanceAfterCharge <= 1e-08F)
				{
					Session.logMessage("CheckOutOfCredit", "Low Credit!");
					outOfCredit = Credit.Low;
				}
			}
		}
		return outOfCredit;
	}

	protected void ChargeInitialCost()
	{
		float cost = GetInitialIntervalCharge();
		ChargeCost(cost);
	}

	protected void ChargeRecurringCost()
	{
		float cost = GetRecurringIntervalCharge();
		ChargeCost(cost);
	}

	/**
	 * Both Low and Out end the call before the charge is applied, so an interval the balance
	 * cannot fully cover is not charged.
	 */
	protected void ChargeCost(float cost)
	{
		Credit outOfCredit = CheckOutOfCredit(cost);
		if (outOfCredit == Credit.Out)
		{
			EndCallOutOfCredit();
			publishProgress(InstructionShowCallEndedOutOfCredit);
		}
		else if (outOfCredit == Credit.Low)
		{
			EndCallOutOfCredit();
			publishProgress(InstructionShowCallEndedOutOfCredit);
		}
		else
		{
			UpdateUnitsConsumed(cost);
		}
	}

	/**
	 * Each charge is rounded up to three decimals before it is added and deducted, so 0.0015
	 * becomes 0.002. runningBalance here becomes the rounded total consumed, which the unit
	 * counter then shows.
	 */
	protected void UpdateUnitsConsumed(float intervalCharge)
	{
		Session.logMessage(logTag, "IntervalCharge:" + intervalCharge);
		float roundedCharge = Round(intervalCharge, UnitCountingDecimalPlaces);
		voipUnitsConsumed += roundedCharge;
		Session.logMessage(logTag, "VoIPUnitsConsumed: " + voipUnitsConsumed);
		float roundedUnitsConsumed = Round(voipUnitsConsumed, UnitCountingDecimalPlaces);
		runningBalance = roundedUnitsConsumed;
		Session.logMessage(logTag, "RunningBalance:" + runningBalance);

		Session.logMessage(logTag, "Units Charged: " + roundedCharge);
		Session.logMessage(logTag, "Units Consumed: " + voipUnitsConsumed);
		Session.logMessage(logTag, "Units Consumed Double: " + roundedUnitsConsumed);

		if (isSponsoredCall)
		{
			sponsorCredit -= roundedCharge;
		}
		else
			ServerHub.userInfo.DecreaseCredit(roundedCharge);
	}

	/**
	 * The minimum period in minutes times the coefficient: 60000 ms / 60000 × 0.02 gives 0.02
	 * units. Unlike the recurring charge, it is not truncated.
	 */
	protected float GetInitialIntervalCharge()
	{
		float voipUnitsCoef = GetCoef();
		float cost = (minCallTime / OneMinute) * voipUnitsCoef;
		return cost;
	}

	/**
	 * 6000 ms is 0.1 minute, so a coefficient of 0.05 costs 0.005 per interval, truncated to five
	 * decimals.
	 */
	protected float GetRecurringIntervalCharge()
	{
		float voipUnitsCoef = GetCoef();
		float cost = (chargeRecurringCostInterval / OneMinute) * voipUnitsCoef;
		return RemoveInsignificantDigits(cost);
	}

	/**
	 * Moves the next charge deadline forward by the share of an interval that the remaining
	 * balance covers, and returns that share's cost, which equals the remaining balance. Remaining
	 * 0.002 against 0.005 per 6000 ms interval is a share of 0.4, adding 2400 ms.
	 */
	protected float CalculatePartialIntervalTime()
	{
		float currentBalance = ServerHub.userInfo.GetCreditBalance();
		float remainingBalance = currentBalance - runningBalance;
		float intervalCost = GetRecurringIntervalCharge();
		float intervalPercentageRemaining = remainingBalance / intervalCost;
		float partialCost = intervalPercentageRemaining * intervalCost;
		int partialIntervalMillis = (int) (chargeRecurringCostInterval * intervalPercentageRemaining);
		nextChargeRecurringCost += partialIntervalMillis;
		return partialCost;
	}

	/**
	 * Local calls are free. Otherwise outgoing calls use the standard rate and answered calls the
	 * MT rate.
	 */
	protected float GetCoef()
	{
		float coef = isLocalCall ? 0 : createCall ? GetCoefValue() : GetMTCoefValue();

		return coef;
	}

	/**
	 * Any quality other than 0 or 1 uses the high rate, and the MT variant below follows the same
	 * mapping.
	 */
	private static float GetCoefValue()
	{
		float voipCoef = 0.0f;
		if (quality == 0)
			voipCoef = Session.lowCoef;
		else if (quality == 1)
			voipCoef = Session.mediumCoef;
		else
			voipCoef = Session.highCoef;
		return voipCoef;
	}

	private static float GetMTCoefValue()
	{
		float voipCoef = 0.0f;
		if (quality == 0)
			voipCoef = Session.lowMTCoef;
		else if (quality == 1)
			voipCoef = Session.mediumMTCoef;
		else
			voipCoef = Session.highMTCoef;
		return voipCoef;
	}

	/**
	 * Unlike GetCoef, this still reports the rate for the call's direction on a local call.
	 */
	public float GetChrageRate()
	{
		float coef = 0.0f;
		if (createCall)
			coef = GetCoefValue();
		else
			coef = GetMTCoefValue();
		return coef;
	}

	/**
	 * Progress instructions that onProgressUpdate compares by identity.
	 */
	protected static final String InstructionResumeCall = "Resumed!";
	protected static final String InstructionSetTimer = "SetTimer";
	protected static final String InstructionUpdateDataCounter = "UpdateData";
	protected static final String InstructionUpdateUnitCounter = "UpdateUnits";
	protected static final String InstructionShowMessage = "ShowMessage";
	protected static final String InstructionUpdateChargeRate = "UpdateChargeRate";
	protected static final String InstructionProcessMetaPacket = "ProcessMeta";
	protected static final String InstructionUpdateQuality = "UpdateQuality";
	protected static final String InstructionHoldCall = "HoldCall";
	protected static final String InstructionShowCallEndedOutOfCredit = "InstructionShowCallEndedOutOfCredit";

	@Override
	protected void onProgressUpdate(String... values)
	{
		try
		{
			String instruction = values[0];
			// The == tests match because callers pass these constants or equal literals, and equal
			// string literals are the same interned object. A string built at runtime reaches the
			// final branch instead.
			if (instruction == InstructionUpdateDataCounter)
			{
				int currentCount = totalDataReceived + totalDataSent;
				callActivity.UpdateDataCounter(currentCount);
			}
			else if (instruction == InstructionUpdateUnitCounter)
			{
				CallActivity.UpdateUnitCounter(runningBalance);
			}
			else if (instruction == InstructionSetTimer)
			{
				Session.SetCallInProgress(true);
				String callTime = GetCallTime();
				callActivity.SetCallTime(callTime);
			}
			else if (instruction == InstructionProcessMetaPacket)
			{
				// values[1] is the quality as text from ProcessMetaPacket. The display and the
				// static quality are updated on the UI thread, then the rate display is refreshed.
				Integer qualityMeta = Integer.parseInt(values[1]);
				callActivity.UpdateQualityDisplay(qualityMeta);
				quality = qualityMeta;
				publishProgress(InstructionUpdateChargeRate);
			}
			else if (instruction == InstructionUpdateQuality)
			{
				// No action needed
			}
			else if (instruction == InstructionUpdateChargeRate)
			{
				callActivity.UpdateChargeRate();
			}
			else if (instruction == InstructionHoldCall)
			{
				// StopCallTone may have released the pool after routing, so it is reloaded before
				// the standby tone plays.
				if (sounds == null)
				{
					LoadSounds();
				}
				standByToneStream = sounds.play(standByTone, 1.0f, 1.0f, 1, 0, 1f);
				callActivity.ShowMessage(CallActivity.Text_On_Hold);
			}
			else if (instruction == InstructionShowMessage)
			{
				String message = values[1];
				if (message != null)
					callActivity.ShowMessage(message);
			}
			else if (instruction == InstructionShowCallEndedOutOfCredit)
			{
				CallActivity.ShowOutOfCreditMessage();
			}
			else if (instruction == InstructionResumeCall)
			{
				callActivity.SetPhoneNumber(ServerHub.callDetails.GetPhoneNumber());
			}
			else
			{
				// Any other instruction, such as the call-ended or error texts, is shown as an
				// error message.
				CallActivity.SetErrorMessage(instruction);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Progress Update", ex);
		}
	}

	@Override
	protected void onPostExecute(Integer i)
	{
		super.onPostExecute(i);
		int callTime = 0;
		if (startTime > 0)
		{
			callTime = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		}
		// 1.25 units consumed becomes 125 hundredths.
		int voIPUnitsConsumed = (int) (Round(voipUnitsConsumed, 2) * 100);
		Session.logMessage(logTag, "Final Units Used: " + voIPUnitsConsumed);

		int data = totalDataReceived + totalDataSent;
		RecentCall call = new RecentCall(callType, ServerHub.callDetails.GetPhoneNumber(), callTime, voIPUnitsConsumed, data);
		Session.SaveNumberToDb(call);
		RecentsFragment.UpdateScreen();
		if (ServerHub.callDetails.IsSponsoredCall())
		{
			// Sponsor credit is kept in hundredths, so 250 at the start minus 125 consumed leaves
			// 125.
			int sponsorCreditAfterCall = startingSponsorCredit - voIPUnitsConsumed;
			Session.UpdateAdvertCredit(ServerHub.callDetails.GetAdvertMessageID(), sponsorCreditAfterCall);
			ServerHub.callDetails.ResetSponsoredCall();
			Session.logMessage(logTag, "Remaining Sponsor Credit: " + sponsorCredit);
			Session.logMessage(logTag, "Remaining Sponsor Credit Integer: " + sponsorCreditAfterCall);
		}

        // Clears the conversation id, so the next call sends no multiplex header unless one is set
        // again.
        CallDetails.conversationId=-1;
		StopCallTone();

		Session.SetCallInProgress(false);
		DialpadFragment.UpdateCallButton();
		startTime = 0;
		StopCallTone();
	}

	/**
	 * Returns a new string with the same text as the number.
	 */
	protected String NumberReplacement(String number)
	{
		StringBuilder sb = new StringBuilder(number);
		return sb.toString();
	}

	protected boolean CreateCall(boolean allowTransmutation)
	{
		// This local quality shadows the static field. It is only saved with the last dialled
		// number: 1 for line calls, 0 otherwise.
		int quality;
		boolean callCreated = false;
		String terminalId = Preferences.getString(Preference.TerminalID);
		long billingId = Preferences.getLong(Preference.BillingID);
		String phoneNumber = ServerHub.callDetails.GetPhoneNumber();
		// A line call needs both a line-style number and transmutation allowed.
		lineCall = IsLineCall(phoneNumber) && allowTransmutation;
		String stringNumber = ServerHub.callDetails.ApplyDiallingRules(phoneNumber);
		int routingReply;
		ClientRoutingReply clientRoutingReply;
		status = Status_Wait_For_Answer;

		if (isSponsoredCall)
		{
			// Sponsored routing also returns the sponsor credit in hundredths, which is shown as
			// the unit counter straight away.
			clientRoutingReply = Session.Server.ClientRoutingAdvertSec(terminalId, billingId, stringNumber, lineCall, advertID);
			routingReply = clientRoutingReply.GetReply();
			startingSponsorCredit = clientRoutingReply.GetSponsorCredit();
			sponsorCredit = startingSponsorCredit / 100f;
			runningBalance = sponsorCredit;
			publishProgress("UpdateUnits");
		}
		else
		{
			routingReply = Session.Server.ClientRoutingSec(terminalId, billingId, stringNumber, lineCall);
		}
		// 2 and 22 are accepted routing replies; 22 flips the line call flag
		if (routingReply == 2 || routingReply == 22)
		{
			// The tone and the wait use the line-call flag before a reply of 22 flips it.
			VibrateIfCharged(lineCall, this.allowTransmutation);
			publishProgress(InstructionUpdateChargeRate);
			lineCall = (routingReply == 22) ? !lineCall : lineCall;
			if (lineCall)
			{
				quality = 1;
			}
			else
			{
				quality = 0;
				// Non-line numbers are put in international form: "0044..." becomes "+44...", a
				// "+" number and a "#" number are kept, and any other number gets "+" prepended.
				// The result is stored in the call details and shown on screen.
				if (stringNumber.startsWith("00"))
				{
					stringNumber = stringNumber.replaceFirst("00", "+");
				}
				else if (stringNumber.startsWith("+"))
				{
					stringNumber = stringNumber.replaceFirst("\\+", "+");
				}
				else if (!stringNumber.startsWith("#"))
				{
					stringNumber = "+" + stringNumber;
				}
				CallDetails callDetails = ServerHub.callDetails;
				callDetails.SetPhoneNumber(stringNumber);
				publishProgress(InstructionResumeCall, stringNumber);
			}
			Session.SetLastNumberDialled(ServerHub.callDetails.GetPhoneNumber(), (byte) quality);
			// A number reached as an app call is cleaned and remembered as an app user; a failure
			// is logged and does not stop the call.
			if (!lineCall && !Session.IsAppUser(phoneNumber))
			{
				try
				{
					phoneNumber = Session.RemoveInvalidLongDigits(phoneNumber);
					phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);
					Session.AddNumberToAppUsers(phoneNumber);
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "Invalid Long", ex);
				}
			}
			int callPrefs = Preferences.getInt(Preference.CallPrefs);
			byte routeMethod = (byte) callPrefs;
			// Route method 0 plays the looping calling tone, which doInBackground stops after
			// CreateCall returns.
			if (routeMethod == 0)
				PlayCallingTone();
			routingReply = Session.Server.ClientCalling(lineCall, routeMethod);
			if (routingReply < 3000)
			{
				Session.SetCallInProgress(false);
				publishProgress(CallActivity.GetErrorMessage(routingReply));
			}
			else
			{
				Session.logMessage(logTag, "UDP Port: " + routingReply);
				startingCreditBalance = ServerHub.userInfo.GetCreditBalance();
				callCreated = true;
			}
		}
		else
		{
			// The call is over before its refusal is shown, so a call screen still resuming
			// (ResumeCall shows the number) leaves the refusal in place
			Session.SetCallInProgress(false);
			publishProgress(CallActivity.GetErrorMessage(routingReply));
			ServerHub.callDetails.ResetSponsoredCall();
			isSponsoredCall = false;
		}
		return callCreated;
	}

	/**
	 * Plays the warning tone with a loop value of 1, so it sounds twice, and vibrates for 500 ms.
	 * Does nothing while the pool is released.
	 */
	public static void PlayLineCallTone()
	{
		try
		{
			if (sounds != null)
			{
				lineCallToneStream = sounds.play(lineCallTone, 1.0f, 1.0f, 1, 1, 1f);
				Vibrator vibrator = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage("IpPhone", "PlayLineCallTone Exception", ex);
		}
	}

	/**
	 * The 4-byte silence packet counts as 4 + 28 = 32 bytes.
	 */
	protected void CountSent(int size)
	{
		totalDataSent += size + udpOverhead;
	}

	protected void CountReceived(int size)
	{
		totalDataReceived += size + udpOverhead;
	}

	/**
	 * Sends the new quality as a meta packet on a new thread, so this method returns before the
	 * packet goes out. It then applies the quality locally: the static field, the saved preference
	 * and the Speex setting.
	 */
	public void SetQuality(final int quality)
	{
		if (speex != null)
		{
			publishProgress("UpdateChargeRate");
			Thread sendMeta = new Thread(new Runnable()
			{
				public void run()
				{
					socket.SendMetaPacket(quality);
					totalCountSent++;
				}
			});
			sendMeta.start();
			IpPhone.quality = quality;
			Preferences.setInt(Preference.CallQuality, quality);
			SetRelativeQuality(quality);
		}
	}

	protected void SetRelativeQuality(int quality)
	{
		int speexQuality = Session.GetRelativeQuality(quality);
		speex.setQuality(speexQuality);
	}

	public int GetQuality()
	{
		return quality;
	}

	/**
	 * Codes are checked in order. A value up to Quality_9 sets quality and is sent to the UI. A
	 * value up to DTMF_HASH goes to ProcessDTMF. After those come exact matches for OutOfCredit,
	 * StandBy and Stop, and any other value is ignored.
	 */
	private void ProcessMetaPacket(byte byteVal)
	{
		Session.logMessage(logTag, "Received meta packet " + byteVal);
		int value = Convert.ByteToInt(byteVal);
		if (value <= MetaCommand.Quality_9)
		{
			if (speex != null)
			{
				SetRelativeQuality(value);
				String[] update =
				{ InstructionProcessMetaPacket, Integer.toString(value) };
				publishProgress(update);
			}
		}
		else if (value <= MetaCommand.DTMF_HASH)
			ProcessDTMF(value);
		else if (value == MetaCommand.OutOfCredit)
		{
			stopped = true;
			publishProgress(AppStrings.Error_Out_Of_Credit);
		}
		else if (value == MetaCommand.StandBy)
		{
			Session.logMessage(logTag, "StandBy Received");
			publishProgress(InstructionHoldCall);
			putOnHold = true;
		}
		else if (value == MetaCommand.Stop)
		{
			stopped = true;
			publishProgress(CallActivity.Text_Call_Ended);
			if (callActivity != null)
				callActivity.Close();
		}
	}

	/**
	 * Line calls only; the digit is sent as an offset from DTMF_0 on a new thread.
	 */
	public void SendDTMF(final int value)
	{
		if (lineCall && socket != null)
		{
			Thread sendMeta = new Thread(new Runnable()
			{
				public void run()
				{
					socket.SendMetaPacket(MetaCommand.DTMF_0 + value);
					totalCountSent++;
				}
			});
			sendMeta.start();
		}
	}

	private void ProcessDTMF(int value)
	{
		// Received DTMF commands are ignored
	}

	/**
	 * Sent from the loop every 5 s while this side is held. It adds 20 to totalCountSent, where
	 * other meta sends add 1.
	 */
	public void SendStandBy()
	{
		if (socket != null)
		{
			socket.SendMetaPacket(MetaCommand.StandBy);
			totalCountSent += 20;
		}
	}

	public int GetStatus()
	{
		return status;
	}

	public boolean IsTalking()
	{
		return speex == null ? false : speex.started;
	}

	/**
	 * Releasing the mic before the flag is set leaves CheckRecordingBuffer to skip reads until the
	 * loop sees the hold.
	 */
	public void HoldCall()
	{
		ReleaseMic();
		Session.logMessage(logTag, "Call Held");
		isCallHeld = true;
	}

	/**
	 * Sets the same flag a StandBy meta packet sets, so the loop sends silence keep-alives and
	 * resumes when audio arrives.
	 */
	public void PutOnHold()
	{
		Session.logMessage(logTag, "Put On Hold");
		putOnHold = true;
	}

	/**
	 * A locally held call waits 2 s, then reopens the mic. Every path posts the resume
	 * instruction, which reshows the number, and clears both hold flags.
	 */
	public void ResumeCall()
	{
		Session.logMessage(logTag, "Call Resumed");
		if (isCallHeld)
		{
			synchronized (this)
			{
				try
				{
					wait(2000);
				}
				catch (InterruptedException e)
				{
					Session.logMessage(logTag, "Wait failed on ResumeCall()", e);
				}
			}
			InitMic();
		}
		publishProgress(InstructionResumeCall);
		putOnHold = false;
		isCallHeld = false;
		standBys = 0;
	}

	public boolean IsCallHeld()
	{
		return isCallHeld;
	}

	public boolean IsOnHold()
	{
		return putOnHold;
	}

	/**
	 * Sends Stop on a new thread without waiting for it, then clears the in-progress flag and sets
	 * stopped so the loop exits and KillPhone closes the socket. The thread checks the socket
	 * again before sending.
	 */
	public void EndCall()
	{
		if (socket != null)
		{

			Thread sendMeta = new Thread(new Runnable()
			{
				public void run()
				{ // add meta to udp packet

					if (socket != null)
					{
						socket.SendMetaPacket(MetaCommand.Stop);
						totalCountSent++;
					}
				}
			});
			sendMeta.start();
		}
		StopCallTone();
		DialpadFragment.UpdateCallButton();
		Session.SetCallInProgress(false);
		stopped = true;
		UserNotification.ClearOngiongCallNotification(callActivity);
	}

	/**
	 * Unlike EndCallOutOfCredit, it neither waits for the send nor zeroes the balance.
	 */
	public void EndReceivedCallOutOfCredit()
	{
		if (socket != null)
		{

			Thread sendMeta = new Thread(new Runnable()
			{
				public void run()
				{ // add meta to udp packet

					Session.logMessage(logTag, "Sending Out of Credit meta packet");
					socket.SendMetaPacket(24);
					totalCountSent++;
				}
			});
			sendMeta.start();
		}
		StopCallTone();
		stopped = true;
	}

	/**
	 * Joins the send thread so the OutOfCredit meta packet goes out before the balance is zeroed
	 * and the loop is stopped. It runs on the worker thread when ChargeCost finds credit
	 * exhausted.
	 */
	public void EndCallOutOfCredit()
	{
		if (socket != null)
		{

			Thread sendMeta = new Thread(new Runnable()
			{
				public void run()
				{ // add meta to udp packet

					socket.SendMetaPacket(MetaCommand.OutOfCredit);
					totalCountSent++;
				}
			});
			sendMeta.start();
			try
			{
				sendMeta.join();
			}
			catch (InterruptedException e)
			{
				Session.logMessage(logTag, "Wait failed on EndCallOutOfCredit()", e);
			}
		}
		ServerHub.userInfo.SetCreditBalance(0);
		StopCallTone();
		stopped = true;
	}

	/**
	 * Stops the track unless it is already stopped, then releases and nulls it, so a second call
	 * does nothing.
	 */
	private void ReleasePlayer()
	{
		if (track != null)
		{
			if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
				track.stop();
			track.release();
			track = null;
		}
	}

	/**
	 * Locked like CheckRecordingBuffer, so a frame read cannot run on a released recorder; nulling
	 * it makes later releases do nothing.
	 */
	private void ReleaseMic()
	{
		synchronized (IpPhone.class)
		{
			if (recorder != null)
			{
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					recorder.stop();
				recorder.release();
				recorder = null;
			}
		}
	}

	protected void KillPhone()
	{
		StopCallTone();
		ReleaseMic();
		ReleasePlayer();
		if (PhoneModel.ChangeVoIPProfile() || PhoneModel.ShouldSetModeInCommunication())
		{
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		Session.DeactivateBluetooth(audioManager);

		if (socket != null)
		{
			socket.Close();
			socket = null;
		}
		try
		{
			// unregisterReceiver throws when the receiver is not registered, for example when
			// registration failed in InitIpPhone; that case is logged.
			Session.getContext().unregisterReceiver(incomingCallReceiver);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Unable to unregister IncomingCallReceiver", ex);
		}

		if (speex != null)
		{
			try
			{
				speex.Stop();
			}
			catch (UnsatisfiedLinkError e)
			{
				// A failing native stop is reported on screen through the message instruction.
				publishProgress(InstructionShowMessage, CallActivity.Error_Audio_Error);
			}
		}
	}

}
