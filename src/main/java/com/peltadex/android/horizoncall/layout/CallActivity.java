/*
 * Runs the in-call screen of a voice-over-IP phone. On resume it reads the intent extras into
 * static call flags and the shared call details, then either places an outgoing call or accepts an
 * incoming one through an IpPhone, and sets up audio routing, the proximity sensor and the
 * on-screen counters. Views, strings, the sound pool and the IpPhone live in static fields so that
 * static helpers such as SetErrorMessage, UpdateUnitCounter and SendDTMF can reach them without an
 * instance, which means onCreate must have run first. The Session flags for call in progress and
 * call ended are shared state that onResume, onPause and EndCall read and update. onPause releases
 * the sensor listener, screen flag and sound pool that onResume sets up.
 */
package com.peltadex.android.horizoncall.layout;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.IpPhone;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.protocol.MetaCommand;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.PhoneModel;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Also acts as its own proximity listener: it registers itself in onResume and unregisters in
 * onPause.
 */
public class CallActivity extends FragmentActivity implements SensorEventListener {

	private static final String logTag = CallActivity.class.getName();

	/**
	 * Intent extra keys read in onResume: the number to show and call, whether to place an
	 * outgoing call, whether the call is local, and whether transmutation is permitted.
	 */
	public static final String ExtraPhoneNumber = "PhoneNumber";
	public static final String ExtraCreateCall = "CreateCall";
	public static final String ExtraLocalCall = "LocalCall";
	public static final String ExtraAllowTransmutation = "AllowTransmutation";
	private static final String DialpadFragmentTag = "DialpadFragmentTag";

	/**
	 * View references are static and reassigned on every onCreate, so static methods always act on
	 * the views of the most recently created screen.
	 */
	protected static LinearLayout layoutManager;
	protected static boolean isCallSetup = false;
	protected static boolean isCallHeld = false;

	/**
	 * Keeps its previous value across resumes when the intent lacks ExtraCreateCall; false, the
	 * default, sends onResume down the accept-incoming path.
	 */
	public static boolean createCall;
	public static boolean allowTransmutation = true;

	protected static TextView textViewNumber;
	protected static TextView textViewdurationValue;
	protected static TextView textViewUnitsLabel;
	protected static TextView textViewUnitsValue;
	protected static TextView textViewChargeType;
	protected static TextView textViewCharges;

	protected static Button buttonLoudspeaker;
	protected static Button buttonShowDialpad;
	protected static Button buttonMute;
	protected static Button buttonSetQuality;

	/**
	 * Created in InitialiseAudio and released and nulled in onPause; busyTone is the sample id
	 * returned by load, and busyToneStream is the stream id of the last play, which StopBusyTone
	 * stops.
	 */
	protected static SoundPool sounds;
	protected static int busyTone;
	protected static int busyToneStream;
	protected static int soundPriority = 1;
	protected AudioManager audioManager = null;

	private static Sensor proximitySensor;
	private static SensorManager sensorManager;

	private static String Text_Data;
	public static String Text_Call_Ended;
	private static String Text_Units;
	private static String Text_CHARGES;
	public static String Text_On_Hold;

	private static String Error_Busy;
	private static String Error_Wrong_Request;
	private static String Error_Wrong_Instruction;
	private static String Error_Wrong_Session;
	private static String Error_Wrong_IP;
	private static String Error_No_Route;
	private static String Error_Terminal_Not_Registered;
	private static String Error_Phone_Not_Registered;
	private static String Error_Not_Allowed;
	private static String Error_Not_Trusted;
	private static String Error_Terminal_Offline;
	private static String Error_Account_In_Use;
	private static String Error_Unable_To_Join;
	private static String Error_Cannot_Connect;
	private static String Error_Cancelled;
	private static String Error_No_Progress;
	private static String Error_No_UDP_Received;
	private static String Error_Out_Of_Credit;
	private static String Error_Not_Available;
	private static String Error_Credit_Expired;
	private static String Error_Unknown_Error;
	public static String Error_Audio_Error;

	private static String Text_OFF_NET;
	private static String Text_ON_NET;
	private static String Text_LOCAL;
	private static String Text_FREE;

	/**
	 * Shared statically so SendDTMF and later resumes reach the running call; MakeCall and
	 * AcceptCall each replace it with a new IpPhone.
	 */
	private static IpPhone ipPhone = null;

	/**
	 * True after ShowKeypad, while EndCall and Close reset it to false so that their finish marks
	 * the call ended in onPause.
	 */
	protected static boolean userClosedScreen = false;

	/**
	 * Set in onCreate so that Close can finish this screen.
	 */
	private CallActivity instance;

	/**
	 * Counter text arrives as a String in msg.obj and is written in handleMessage, which lets the
	 * static UpdateUnitCounter post updates without holding an activity.
	 */
	final static Handler displayUnitsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String s = (String) msg.obj;
			textViewUnitsValue.setText(s);
		}
	};

    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
    	super.onCreate(pSavedInstanceState);

    	setContentView(R.layout.call);

    	instance = this;

    	textViewNumber = (TextView) this.findViewById(R.id.numberTextView);
    	textViewdurationValue = (TextView) this.findViewById(R.id.textViewDurationValue);
    	textViewCharges = (TextView) this.findViewById(R.id.textViewCharges);
    	textViewChargeType = (TextView) this.findViewById(R.id.textViewChargeType);

    	textViewUnitsLabel = (TextView) this.findViewById(R.id.textViewUnitsLabel);
    	textViewUnitsValue = (TextView) this.findViewById(R.id.textViewUnits);

    	layoutManager = (LinearLayout)findViewById(R.id.layoutManager);

    	buttonLoudspeaker = (Button) findViewById(R.id.buttonLoudspeaker);
    	buttonShowDialpad = (Button) findViewById(R.id.buttonShowDialpad);
    	buttonMute = (Button) findViewById(R.id.buttonMute);
    	buttonSetQuality = (Button) findViewById(R.id.buttonSetQuality);

    	// Loaded into statics on each creation so that GetErrorMessage and SetErrorMessage can
    	// return or show them without a Context.
    	Text_Units = getResources().getString(R.string.Text_Units);
    	Text_Data = getResources().getString(R.string.Text_DATA);
    	Text_CHARGES = getResources().getString(R.string.Text_CHARGES);
    	Text_FREE = getResources().getString(R.string.Text_FREE);

    	Text_ON_NET = getResources().getString(R.string.Text_ON_NET);
    	Text_OFF_NET = getResources().getString(R.string.Text_OFF_NET);
    	Text_LOCAL = getResources().getString(R.string.Text_LOCAL);

    	Text_On_Hold = getString(R.string.Text_On_Hold);
    	Text_Call_Ended = getString(R.string.Text_Call_Ended);

    	Error_Busy  = getResources().getString(R.string.Error_Busy);
    	Error_Wrong_Request  = getResources().getString(R.string.Error_Wrong_Request);
    	Error_Wrong_Instruction  = getResources().getString(R.string.Error_Wrong_Instruction);
    	Error_Wrong_Session  = getResources().getString(R.string.Error_Wrong_Session);
    	Error_Wrong_IP = getResources().getString(R.string.Error_Wrong_IP);
    	Error_No_Route  = getResources().getString(R.string.Error_No_Route);
    	Error_Terminal_Not_Registered  = getResources().getString(R.string.Error_Terminal_Not_Registered);
    	Error_Phone_Not_Registered  = getResources().getString(R.string.Error_Phone_Not_Registered);
    	Error_Not_Allowed  = getResources().getString(R.string.Error_Not_Allowed);
    	Error_Not_Trusted  = getResources().getString(R.string.Error_Not_Trusted);
    	Error_Terminal_Offline  = getResources().getString(R.string.Error_Terminal_Offline);
    	Error_Account_In_Use  = getResources().getString(R.string.Error_Account_In_Use);
    	Error_Unable_To_Join  = getResources().getString(R.string.Error_Unable_To_Join);
    	Error_Cannot_Connect  = getResources().getString(R.string.Error_Cannot_Connect);
    	Error_No_Progress = getResources().getString(R.string.Error_No_Progress);
    	Error_No_UDP_Received = getResources().getString(R.string.Error_No_UDP_Received);
    	Error_Cancelled = getResources().getString(R.string.Error_Cancelled);
    	Error_Out_Of_Credit = getResources().getString(R.string.Error_Out_Of_Credit);
    	Error_Not_Available = getResources().getString(R.string.Error_Not_Available);
    	Error_Credit_Expired = getResources().getString(R.string.Error_Credit_Expired);
    	Error_Unknown_Error = getResources().getString(R.string.Error_Unknown_Error);
    	Error_Audio_Error = getResources().getString(R.string.Error_Audio_Error);

    	// The quality button steps through the three levels via ChangeQuality, and the dialpad
    	// button toggles the keypad fragment.
    	buttonSetQuality.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ChangeQuality(v);
            }
        });

    	buttonShowDialpad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ShowKeypad();
            }
        });
  	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only used on the accept path; an outgoing call ignores ExtraLocalCall.
		boolean localCall = false;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if(getIntent().hasExtra(ExtraPhoneNumber))
			{
				String phoneNumber = extras.getString(ExtraPhoneNumber);
				// The number goes into the shared call details, which the display, the
				// last-dialled record and the IpPhone read later.
				ServerHub.callDetails.SetPhoneNumber(phoneNumber);
			}

			if(getIntent().hasExtra(ExtraCreateCall))
            {
              Session.logMessage(logTag, "Defunct extra was sent.");
              createCall = extras.getBoolean(ExtraCreateCall);
            }

			if(getIntent().hasExtra(ExtraAllowTransmutation)){
				allowTransmutation = extras.getBoolean(ExtraAllowTransmutation);
			}else{
				// Transmutation is allowed unless the caller says otherwise
				allowTransmutation = true;
			}

			if(getIntent().hasExtra(ExtraLocalCall)){
				localCall = extras.getBoolean(ExtraLocalCall);
			}

		}

		// The screen is visible again, so the ongoing-call notification that onPause may have
		// posted is removed.
		userClosedScreen = false;
		UserNotification.ClearOngiongCallNotification(this);

		// A call that is already running only needs its rate text refreshed.
		if(Session.IsCallInProgress()){
			UpdateChargeRate();
		}

		// A new call starts only when none is in progress and the last one has ended; flipping
		// both flags first means a later resume of the same call skips this block.
		if(!Session.IsCallInProgress() && Session.IsCallEnded()){
			Session.SetCallEnded(false);
			Session.SetCallInProgress(true);

			//Incoming call will follow the else route
			if(createCall)
			{
				Session.SetLastNumberDialled(ServerHub.callDetails.GetPhoneNumber());
				// MakeCall returns true when the device is offline, and onResume then returns
				// before the sensor, audio and display setup below.
				if(MakeCall(allowTransmutation))
                  return;
			}else{
				// IOException covers both UnknownHostException and SocketException, which
				// AcceptCall declares.
				try {
					AcceptCall(localCall);
				} catch (IOException e) {
					MainActivity.ShowMessageWithOk("Network Error");
					Session.logMessage(logTag, "Exception thrown when accepting a call", e);
				}
			}
		}

		// Keeps the display awake during the call; onPause clears this flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (sensorManager != null)
		{
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);

		}

		// Stops a tone still playing in an existing pool before InitialiseAudio replaces the pool.
		StopBusyTone();

		InitialiseAudio ();
		InitialiseDisplay (ServerHub.callDetails.GetPhoneNumber());
		// Quality can only be cycled on outgoing calls; an accepted call keeps the quality from
		// the call details.
		if(!createCall) buttonSetQuality.setEnabled(false);

		SetUnitsLabel();
		textViewCharges.setText(Text_CHARGES);

		//We (currently) only support one call at a time
		if(!Session.CallRejected && !Session.IsCallEnded() && Session.IsCallInProgress() && ipPhone != null){
			//when we resume we will be conversing
			ipPhone.ResumeCall();
			// The button image follows the quality the running IpPhone reports, not the stored
			// preference.
			UpdateQualityDisplay(ipPhone.GetQuality());
		}
	}

	/**
	 * The label depends on whether IpPhone counts data for this call direction.
	 */
	protected static void SetUnitsLabel(){
		if(IpPhone.IsCountingData(createCall)){
			textViewUnitsLabel.setText(Text_Data);
		}else{
			textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale.getDefault()));
		}
	}

	/**
	 * Prepaid users see a price: LOCAL for a local call, FREE for a zero rate, otherwise the
	 * rounded rate per minute; other users see OFF NET or ON NET from lineCall. Nothing changes
	 * before an IpPhone exists.
	 */
	public void UpdateChargeRate(){

		if(ipPhone != null){
			SetUnitsLabel();

			if(ServerHub.userInfo.isPrepaid){
				float cost = ipPhone.GetChrageRate();

				if (IpPhone.IsLocalCall()){
					textViewChargeType.setText(Text_LOCAL);
				}else if (cost == 0){
					textViewChargeType.setText(Text_FREE);
				}else{
					String costStr = Convert.RoundUpFloat(cost);
					// A nonzero rate whose rounded text reads 0.00 is shown as 0.01, so a charged
					// call never displays as costing nothing.
					if(costStr.equalsIgnoreCase("0.00")){
						costStr = "0.01";
					}
					textViewChargeType.setText(costStr + "/min");

				}
			}else{
				if(ipPhone.lineCall){
					textViewChargeType.setText(Text_OFF_NET);
				}else{
					textViewChargeType.setText(Text_ON_NET);
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Undoes onResume's setup: the keep-screen-on flag, the sensor listener and the sound
		// pool.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		StopBusyTone ();
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
		if (sounds!= null) {
			sounds.unload(busyToneStream);
			sounds.release();
			sounds = null;
		}

		// Only a finish that the screen itself caused ends the call in Session. ShowKeypad sets
		// userClosedScreen, so once the keypad has been toggled, a finish other than EndCall or Close keeps
		// the call marked in progress. The ongoing-call notification below then stays up.
		if (this.isFinishing() && !userClosedScreen) {
			// The call has been terminated within the Activity so update
			// the Session
			Session.SetCallEnded(true);
			Session.SetCallInProgress(false);
		}

		//If we are leaving the call screen for the main screen we don't cancel the call.
		//However we do display a notification to inform the user.
		if(Session.IsCallInProgress()){
			// MainActivity's instance serves as the Context for the notification.
			UserNotification.NotifyOngoingCall(MainActivity.getInstance(), ServerHub.callDetails.GetPhoneNumber());
		}

		super.onPause();
	}

	/**
	 * Finishes the screen without stopping the IpPhone; clearing userClosedScreen makes onPause
	 * mark the call ended in Session.
	 */
	public void Close(){
		Session.logMessage(logTag, "CallActivty Close() called.");
		if(instance != null){
			userClosedScreen = false;
			instance.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void CallConnected()
	{
		isCallSetup = false;
	}

	/**
	 * Expects text already formatted by the caller.
	 */
	public void SetCallTime (String time)
	{
		textViewdurationValue.setText(time);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press of play/pause hangs up, and the event still goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
		{
			EndCall();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b;
		// Call, headset-hook and play/pause keys hang up and consume the event; all other keys get
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
		{
			EndCall();
			b = true;
		}
		else
		{
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	private void InitialiseAudio ()
	{
		// The audio manager comes from the Session context, not from this activity.
		audioManager = (AudioManager)Session.getContext().getSystemService(AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); //used to ensure that the volume buttons control the in-call volume on this screen.
		Session.ActivateBluetooth(audioManager);
		if (audioManager != null)
		{
			audioManager.setSpeakerphoneOn(false); // default route is to the handset
		}
		// Up to five streams on the music stream; SoundPool loads samples asynchronously, so
		// busyTone may not be playable immediately after this call.
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		busyTone = sounds.load(this, R.raw.busy, soundPriority);

	}

	/**
	 * Button images mirror the current mute and speaker state so they stay correct after a resume;
	 * the counter starts at the credit balance, or at 0kB when data is counted.
	 */
	protected void InitialiseDisplay(String number)
	{
		SetPhoneNumber(number);

		if (audioManager != null){
			if (audioManager.isMicrophoneMute())
			{
				buttonMute.setBackgroundResource(R.drawable.mute_on);
			}
			else
			{
				buttonMute.setBackgroundResource(R.drawable.mute_off);
			}
			if (audioManager.isSpeakerphoneOn())
			{
				buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_on);
			}
			else
			{
				buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_off);
			}
		}

		if(!IpPhone.IsCountingData(createCall))
			UpdateUnitCounter(ServerHub.userInfo.GetCreditBalance());
		else
			UpdateDataCounter(0);
	}

	public void SetPhoneNumber(String number)
	{
		// Shows the name Session finds for the number, in place of the raw number.
		textViewNumber.setText(Session.GetNameFromPhoneNumber(number));
	}

	public void ShowMessage(String message)
	{
		textViewNumber.setText(message);
	}

	public static void ShowOutOfCreditMessage(){
		SetErrorMessage(Error_Out_Of_Credit);
	}

	/**
	 * Shows the message where the number was. Busy loops the tone, a wrong-session message hands
	 * over to MainActivity's expiry handling with no tone, and every other message plays the tone
	 * once. The dialpad button is disabled in every case.
	 */
	public static void SetErrorMessage(String message)
	{
		textViewNumber.setText(message);

		// Busy is compared by reference, so it matches the same String instance that
		// GetErrorMessage returns for the busy codes.
		if (message == Error_Busy)
		{
			PlayBusyTone(true);
		}
		else if(message.equalsIgnoreCase(Error_Wrong_Session)){
			MainActivity.HandleSessionExpired(MainActivity.getInstance());
		}else
		{
			PlayBusyTone(false);
		}
		buttonShowDialpad.setEnabled(false);
	}

	/**
	 * A loop count of -1 repeats until StopBusyTone and 0 plays once; both use full volume on each
	 * side, priority 1 and normal rate.
	 */
	protected static void PlayBusyTone(boolean looped)
	{
		try{
			// A pool released by onPause is replaced before playing.
			if(sounds == null){
				sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			}

			if(looped)
			{
				busyToneStream = sounds.play(busyTone, 1, 1, 1, -1, 1);
			}else
			{
				busyToneStream = sounds.play(busyTone, 1, 1, 1, 0, 1);
			}
		}catch(Exception ex){
			Session.logMessage(logTag, "PlayBusyTone Exception", ex);
		}
	}

	public static void StopBusyTone()
	{
		if (sounds!= null)
		{
			sounds.stop(busyToneStream);
		}
	}

	/**
	 * Integer division truncates to whole kilobytes: 1999 shows as 1kB and 999 as 0kB.
	 */
	public void UpdateDataCounter(int asciiUnits){

		Message msg = new Message();
		DecimalFormat df = new DecimalFormat("#");
		msg.obj = "" + df.format(asciiUnits/1000) + "kB";
		displayUnitsHandler.sendMessage(msg);
	}

	public static void UpdateUnitCounter(double runningBalance)
	{

		Message msg = new Message();
		// Two decimals in the default locale, so 7.5 shows as 7.50.
		msg.obj = String.format("%.2f",runningBalance);
		displayUnitsHandler.sendMessage(msg);
	}

	/**
	 * Applies the stored quality, clears the rejection flag and starts an IpPhone only when
	 * online. It returns true on failure, meaning offline, and false once the call has started.
	 */
	protected boolean MakeCall(boolean allowTransmutation)
	{
		boolean err = false;

		int quality = Preferences.getInt(Preference.CallQuality);
		SetQuality(quality);

		Session.CallRejected = false;

		//Should we warn the user if there is no network connection?
		if (Session.IsOnline())
		{
			ipPhone = new IpPhone(this, allowTransmutation);
			ipPhone.Execute();
		}
		else
		{
			err = true;
		}

		return err;
	}

	protected void AcceptCall(boolean localCall) throws UnknownHostException, SocketException
	{
		// The quality button is set from the call details before the IpPhone starts, so it is
		// correct without waiting for setup.
		UpdateQualityDisplay(ServerHub.callDetails.quality);
		// synchronise to call connect with out waiting for IpPhone to set up
		ipPhone = new IpPhone(this, ServerHub.callDetails.GetUDPIP(), ServerHub.callDetails.GetUDPPort(), ServerHub.callDetails.quality, localCall);
		ipPhone.Execute();
	}

	public void EndCall(View v) {
		EndCall();
	}

	/**
	 * Stops the IpPhone, marks the call not in progress, cancels the server's client call, returns
	 * RESULT_OK and finishes; the cleared userClosedScreen then lets onPause mark the call ended.
	 */
	protected void EndCall()
	{
		if (ipPhone != null)
		{
			ipPhone.EndCall();
		}

		Session.SetCallInProgress(false);

		Session.Server.CancelClientCalling();

		Intent myIntent = new Intent();
		setResult(RESULT_OK, myIntent);
		userClosedScreen = false;
		finish();
	}

	/**
	 * Toggles the speakerphone and swaps the button image to match; nothing happens when no audio
	 * manager was obtained.
	 */
	public void LoudspeakerOnOff(View v)
	{
		if (audioManager != null)
		{
			if (audioManager.isSpeakerphoneOn())
			{
				audioManager.setSpeakerphoneOn(false);
				if(buttonLoudspeaker != null) buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_off);
			}
			else
			{
				audioManager.setSpeakerphoneOn(true);
				if(buttonLoudspeaker != null) buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_on);
			}
		}
	}

	/**
	 * Each press toggles the dialpad fragment: it is added if absent and removed if present, found
	 * by tag. The flag set here keeps a following finish, other than EndCall or Close, from ending the call.
	 */
	public void ShowKeypad(){
		userClosedScreen = true;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

        Fragment fragmentDialpad = fragmentManager.findFragmentByTag(DialpadFragmentTag);
        if (fragmentDialpad == null){
       	 fragmentDialpad = new DialpadFragment();
          fragmentTransaction.add(R.id.frameLayoutCallScreen, fragmentDialpad, DialpadFragmentTag);
        }else{
       	 fragmentTransaction.remove(fragmentDialpad);
        }
        fragmentTransaction.commit();
	}

	/**
	 * Toggles the microphone mute and swaps the button image to match the new state.
	 */
	public void MuteCall(View v)
	{
		if (audioManager.isMicrophoneMute())
		{
			audioManager.setMicrophoneMute(false);
			buttonMute.setBackgroundResource(R.drawable.mute_off);
		}
		else
		{
			audioManager.setMicrophoneMute(true);
			buttonMute.setBackgroundResource(R.drawable.mute_on);
		}
	}

	/**
	 * Digits are dropped when no call has been started.
	 */
	public static void SendDTMF(int dtmf){
		if(ipPhone != null){
			ipPhone.SendDTMF(dtmf);
		}
	}

	/**
	 * Each of these three buttons sets a fixed level during a call; unlike ChangeQuality, they do
	 * not save it to preferences.
	 */
	public void LowQuality(View v)
	{
		if(Session.IsCallInProgress()){
	    	SetQuality(0);
		}
	}

	public void MediumQuality(View v)
	{
		if(Session.IsCallInProgress()){
	    	SetQuality(1);
		}
	}

	public void HighQuality(View v)
	{
		if(Session.IsCallInProgress()){
	    	SetQuality(2);
		}
	}

	/**
	 * A level reaches the IpPhone only while it is talking; before that, only the button image
	 * changes.
	 */
	private void SetLowQuality(){
		if (ipPhone != null && ipPhone.IsTalking())
		{
			ipPhone.SetQuality(MetaCommand.Quality_0);
		}
	}

	private void SetMediumQuality(){
		if (ipPhone != null && ipPhone.IsTalking())
		{
			ipPhone.SetQuality(MetaCommand.Quality_1);
		}
	}

	private void SetHighQuality(){
		if (ipPhone != null && ipPhone.IsTalking())
		{
			ipPhone.SetQuality(MetaCommand.Quality_2);
		}
	}

	/**
	 * Values outside 0 to 2 leave the image unchanged.
	 */
	public void UpdateQualityDisplay(int newQuality){
    	if(newQuality == 0)
    		buttonSetQuality.setBackgroundResource(R.drawable.quality_1_white);
    	else if(newQuality == 1)
    		buttonSetQuality.setBackgroundResource(R.drawable.quality_2_white);
    	else if(newQuality == 2)
    		buttonSetQuality.setBackgroundResource(R.drawable.quality_3_white);
	}

	public void SetQuality(int newQuality)
	{
		UpdateQualityDisplay(newQuality);

		if(newQuality == 0)
    		SetLowQuality();
    	else if (newQuality == 1)
    		SetMediumQuality();
    	else if (newQuality == 2)
    		SetHighQuality();
    }

	/**
	 * Cycles the saved level 0 to 1 to 2 and back to 0; for example, a stored 2 becomes 3 and
	 * wraps to 0. The new level is applied and saved, so the next MakeCall starts with it.
	 */
	public void ChangeQuality(View v)
	{
    	int newQuality = Preferences.getInt(Preference.CallQuality);

    	newQuality += 1;

    	if (newQuality > 2)
    		newQuality = 0;

    	SetQuality(newQuality);
    	Preferences.setInt(Preference.CallQuality, newQuality);
    }

	/**
	 * Off hides the control layout and switches to fullscreen, and on reverses both flags and
	 * shows the layout again.
	 */
	public void ScreenOn(boolean on)
	{
		if(on)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			layoutManager.setVisibility(View.VISIBLE);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			layoutManager.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Outside a call the screen is shown, whatever the sensor reads.
		if(!Session.IsCallInProgress())
		{
			ScreenOn(true);
		}
		else
		{
			// The near/far threshold is the maximum range minus one resolution step. For example,
			// a range of 5 and a resolution of 1 give 4, so on the default branch a reading of 5
			// shows the screen and 0 hides it.
			float distanceValue = event.values[0];
			float maxRange = proximitySensor.getMaximumRange();
			float minDistance = proximitySensor.getResolution();

			// On the device-model branches the test is reversed: a reading below the threshold
			// hides the screen.
			if(PhoneModel.IsZTE())
			{
				// In zte, proximity reporting values are inversed
				if(distanceValue < (maxRange-minDistance))
				{
					ScreenOn(false);
				}
				else
				{
					ScreenOn(true);
				}
			}
			else if(PhoneModel.IsZTEU880())
			{
				// with U880, Proximity reporting values are inversed & in 100s what it is on other ZTE's
				if(distanceValue * 100.0 < (maxRange-minDistance))
				{
					ScreenOn(false);
				}
				else
				{
					ScreenOn(true);
				}
			}
			else if(PhoneModel.IsNexus5())
			{
				// Same test as the first device-model branch.
				if(distanceValue < (maxRange-minDistance))
				{
					ScreenOn(false);
				}
				else
				{
					ScreenOn(true);
				}
			}
			else
			{
				// Proximity reporting values are as expected for other brands
				if(distanceValue > (maxRange-minDistance))
				{
					ScreenOn(true);
				}
				else
				{
					ScreenOn(false);
				}
			}
		}
	}

    /**
     * Maps a numeric reply code to a localized message loaded in onCreate, so it returns null if
     * onCreate has not run. Codes 0x04 and 0x05 both give busy, 0x06 and 0xFF give cancelled, and
     * any unlisted code, such as 0x16, gives the unknown-error text.
     */
    public static String GetErrorMessage(int reply)
    {
    	String TextMessage;

		switch (reply)
		{
			case 0x04:
				TextMessage = Error_Busy;
				break;
			case 0x05:
				TextMessage = Error_Busy;
				break;
			case 0x06:
				TextMessage = Error_Cancelled;
				break;
			case 0x07:
				TextMessage = Error_Wrong_Request;
				break;
			case 0x08:
				TextMessage = Error_Wrong_Instruction;
				break;
			case 0x09:
				TextMessage = Error_Wrong_Session;
				break;
			case 0x0A:
				TextMessage = Error_Wrong_IP;
				break;
			case 0x0B:
				TextMessage = Error_No_Route;
				break;
			case 0x0C:
				TextMessage = Error_Terminal_Not_Registered;
				break;
			case 0x0D:
				TextMessage = Error_Phone_Not_Registered;
				break;
			case 0x0E:
				TextMessage = Error_Not_Allowed;
				break;
			case 0x0F:
				TextMessage = Error_Not_Trusted;
				break;
			case 0x10:
				TextMessage = Error_Terminal_Offline;
				break;
			case 0x11:
				TextMessage = Error_Account_In_Use;
				break;
			case 0x12:
				TextMessage = Error_Unable_To_Join;
				break;
			case 0x13:
				TextMessage = Error_Cannot_Connect;
				break;
			case 0x14:
				TextMessage = Error_No_Progress;
				break;
			case 0x15:
				TextMessage = Error_No_UDP_Received;
				break;
			case 0x17:
				TextMessage = Error_Out_Of_Credit;
				break;
			case 0x18:
				TextMessage = Error_Not_Available;
				break;
			case 0x19:
				TextMessage = Error_Credit_Expired;
				break;
			case 0xFF:
				TextMessage = Error_Cancelled;
				break;
			default:
				TextMessage = Error_Unknown_Error;
				break;
		}

		return TextMessage;
    }
}
