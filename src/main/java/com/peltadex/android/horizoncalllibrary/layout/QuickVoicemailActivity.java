/*
 * Records a voicemail into a temporary file from the moment the screen opens, shows the elapsed
 * time and blinks the send button while recording. A scheduled executor posts a tick each second
 * to a main-looper handler, which increments the shared static counter and updates the time label
 * through the static instance. Sending stops the recorder, waits one second, then either opens the
 * contact chooser with the file path or hands the file to a ContactActionTask for the open
 * conversation, depending on an intent extra. Cancel, or a recording of zero seconds, just closes
 * the screen. Setting the counter to -1 is what ends the blink loop.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuickVoicemailActivity extends StatisticsActivity {

	/**
	 * Set in onCreate; the static timer handler and startContactChooser reach the current screen
	 * only through this field, so they assume a screen has been created.
	 */
	public static QuickVoicemailActivity instance = null;

	/**
	 * Static so a later instance can shut down a timer an earlier one started; onCreate stops any
	 * previous timer before scheduling its own.
	 */
	private static ScheduledExecutorService timerExecutor = null;
	private VoicemailRecorder recorder = null;
	/**
	 * Seconds shown in the label: 0 at creation, incremented by timerHandler, and set to -1 by
	 * send or cancel, which stops blinkSendButton from starting another blink.
	 */
	private static int elapsedSeconds;
	private String voicemailFileName;

	public static final String logTag = QuickContactChooserActivity.class.getName();

	/**
	 * Intent extra key; when the extra is present its boolean replaces the default of
	 * chooseContact.
	 */
	public static String chooseContactExtra = "EXTRA_CHOOSE_CONTACT";

	/**
	 * Boolean flag to detect if we want to choose a contact to send the voicemail to
	 * or if we send directly to the contact the user selected
	 */
	protected boolean chooseContact = true;

	protected RelativeLayout recordLayout;
	protected Button sendButton;
	protected Button cancelButton;
	protected TextView recordingTimeView;

	protected Animation slideDownAnimation;
	protected Animation slideDownAwayAnimation;
	protected Animation slideInLeftAnimation;
	protected Animation slideInRightAnimation;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;

	{
		activityType = "H";
	}

	/**
	 * Passes the full path of the recording to QuickContactChooserActivity under the key
	 * voicemailFile, started from the current instance.
	 */
	public static void startContactChooser(String voicemailFile) {
		// Start next Activity
		Intent i = new Intent(AppContext.currentContext, QuickContactChooserActivity.class);
		Bundle b = new Bundle();
		b.putString("voicemailFile", voicemailFile);
		i.putExtras(b);
		instance.startActivity(i);
	}

	/**
	 * Packs the file path with ForwardMessage set to false and hands it to a ContactActionTask for
	 * the destination, which runs once start is called.
	 */
	private void forwardVoicemail(String destination, String voicemailFile) {
		boolean forwardMessage = false;

		Bundle b = new Bundle();
		b.putString("voicemailFile", voicemailFile);
		b.putBoolean("ForwardMessage", forwardMessage);
		ContactActionTask cAT = new ContactActionTask(b, destination, AppContext.currentContext);
		cAT.start();
	}

	/**
	 * Each call fades the send button from fully opaque to transparent over one second and, when
	 * that fade ends, calls itself again, so the button blinks once a second until elapsedSeconds
	 * goes negative.
	 */
	private void blinkSendButton() {
		// Keep blinking until the recording is stopped
		if (elapsedSeconds >= 0) {
			final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(1000);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					blinkSendButton();
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			sendButton.startAnimation(anim);
		}
	}

	/**
	 * Runs on the main thread, so ticks posted from the background timer can update the label; at
	 * 75 seconds, minutes is 1 and seconds is 15, and the label reads 01:15.
	 */
	protected static final Handler timerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			elapsedSeconds++;
			int minutes = elapsedSeconds / 60;
			int seconds = elapsedSeconds % 60;
			String timeString = String.format("%02d:%02d", minutes, seconds);
			instance.getRecordingTimeView().setText(Strings.recordingLabel + ": " + timeString);
		}
	};

	public TextView getRecordingTimeView() {
		return recordingTimeView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		voicemailFileName = "";

		instance = this;

		elapsedSeconds = 0;
		// A timer left by an earlier instance would keep incrementing the shared counter, so it is
		// stopped before this screen's timer is created.
		if (timerExecutor != null) {
			timerExecutor.shutdownNow();
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (getIntent().hasExtra(chooseContactExtra)) {
				chooseContact = extras.getBoolean(chooseContactExtra);
			}
		}

		setContentView(R.layout.quick_voicemails);

		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down);
		slideDownAwayAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down_away);
		slideInLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_left);
		slideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_right);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_out);

		recordLayout = (RelativeLayout) findViewById(R.id.recordVoicemailLayout);
		// Built from the current time in milliseconds, so each opening of the screen records into
		// its own temporary file.
		voicemailFileName = "QUICK_TEMP_" + new Date().getTime() + ".spx";
		recorder = new VoicemailRecorder(-1, voicemailFileName);

		sendButton = (Button) findViewById(R.id.buttonSendVoicemail);

		// Recording begins as soon as the screen is created, before the buttons are wired up.
		recorder.Execute(new String[0]);
		// Final copies let the click listener use the recorder and file name created here.
		final VoicemailRecorder recorder = this.recorder;
		final String voicemailFile = voicemailFileName;
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ends the blink loop and marks the recording as finished.
				elapsedSeconds = -1;

				recorder.stopRecording();

				// Give the recorder time to understand that it's time to stop
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
				
				// Path is the voicemail folder plus the recorder's own file name; here it is only
				// logged with its size.
				File recordedFile = new File(StoragePaths.getVoicemailPath() + QuickVoicemailActivity.this.recorder.getFileName());
				Session.logDebug(logTag, "Voicemailfile: " + voicemailFile + ", recordedFile: " + recordedFile.getName() + ", recordedFile Size:" + recordedFile.length() + ", Duration: " + recorder.getDurationSeconds());
				
				// Only a named file whose recorder reports more than zero seconds is passed on;
				// otherwise the file name is cleared and the screen just closes.
				if (StringUtils.hasText(voicemailFile) && recorder.getDurationSeconds() > 0) {
					if (chooseContact) {
						startContactChooser(StoragePaths.getVoicemailPath() + QuickVoicemailActivity.this.recorder.getFileName());
					}
					else {
						// Sends the recording straight to the open conversation instead of letting
						// the user pick a contact.
						forwardVoicemail(MessagesActivity.conversationId, StoragePaths.getVoicemailPath() + QuickVoicemailActivity.this.recorder.getFileName());
					}

					finish();
				}
				else {
					// Nothing was recorded
					voicemailFileName = "";
					finish();
				}
			}
		});

		recordingTimeView = (TextView) findViewById(R.id.textViewRecordingTime);
		recordingTimeView.setText(Strings.recordingLabel + ": 00:00");

		cancelButton = (Button) findViewById(R.id.buttonCancelVoicemail);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting -1 ends the blink loop; finishing then pauses the screen, and onPause
				// stops the recorder if it is still recording.
				elapsedSeconds = -1;
				finish();
			}
		});

		// The first blink is started from a one-shot background thread; shutdown lets that thread
		// end once this single task has run.
		ExecutorService blinkExecutor = Executors.newSingleThreadExecutor();
		blinkExecutor.execute(new Runnable() {
			public void run() {
				blinkSendButton();
			}
		});
		blinkExecutor.shutdown();

		// Posts a tick to timerHandler once a second, the first one second after creation.
		timerExecutor = Executors.newSingleThreadScheduledExecutor();
		timerExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				timerHandler.sendMessage(timerHandler.obtainMessage());
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	@Override
	protected void onPause() {
		// Leaving the screen stops an active recording so it does not keep running while the
		// screen is not shown.
		if (recorder != null) {
			if (recorder.isRecording()) {
				recorder.stopRecording();
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The timer is started only in onCreate, so it is stopped when the screen ends; a newer
		// instance's timer is left running.
		if (instance == this && timerExecutor != null) {
			timerExecutor.shutdownNow();
		}
		super.onDestroy();
	}
}
