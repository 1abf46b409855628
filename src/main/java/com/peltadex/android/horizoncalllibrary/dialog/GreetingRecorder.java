/*
 * Runs a dialog that records a voicemail greeting, with the confirm button advancing through the
 * RecordState steps via handleClick. The first press shows a 3, 2, 1 countdown and then starts
 * recording, which stops on the next press or after ten seconds. The third press either moves the
 * file into the media directory or sends it as a greeting message, then closes the dialog. The
 * constructor first deletes leftover greeting_*.spx files, and cancel aborts the recorder task and
 * dismisses.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GreetingRecorder extends ConfirmDialog {
	private static final String TAG = GreetingRecorder.class.getName();

	private final VoicemailRecorder recordTask;

	private RecordState state;

	private final Activity activity;

	/**
	 * When true, the confirmed recording is moved into the media directory instead of being sent,
	 * and the button reads Save instead of Upload.
	 */
	private boolean skipUpload = false;

	public GreetingRecorder(final Activity activity,final String title, final String message) {
		super(activity, title, message, true);
		this.state = RecordState.PreRecord;
		this.activity = activity;
		// The pattern needs an underscore, so "greeting_1.spx" is deleted but "greeting.spx" is
		// not. listFiles returns null when the directory cannot be read, hence the null check
		// below.
		final File[] fileList = new File(StoragePaths.getRecordingDir()).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches("greeting_.*\\.spx");
			}
		});

		if(fileList != null) {
			for(final File deleteMe : fileList) {
				if(!deleteMe.delete())
					Session.logDebug(TAG, "Cannot remove " + deleteMe);
			}
		}
		recordTask = new VoicemailRecorder(-1, "greeting.spx");
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ResourceIds.drawable.record_greeting_icon);
		confirmButton.setText(Strings.RECORD_LABEL);
		final GreetingRecorder self = this;
		confirmButton.setOnClickListener(new View.OnClickListener() {
			final GreetingRecorder target = self;
			@Override
			public void onClick(View v) {
				target.handleClick(activity);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordTask.cancel(true);
				dismissDialog();
			}
		});
	}

	/**
	 * Counts down by recursing from each fade's end callback, one second per value, so starting at
	 * 3 shows "3", "2", "1" over about three seconds. Recording starts at 0.
	 */
	private void countdown(final Button button, final int currentValue) {
		if (currentValue == 0) {
			state = RecordState.Recording;
			button.setText(Strings.STOP_LABEL);
			messageView.setText(Strings.RECORDING_MESSAGE);
			recordTask.Execute(new String[0]);
			final GreetingRecorder self = this;
			// Stop the recording automatically after ten seconds.
			final ScheduledExecutorService stopTimer = Executors.newSingleThreadScheduledExecutor();
			stopTimer.schedule(new Runnable() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checking the state on the UI thread turns the timer into a no-op if
							// the user already pressed Stop. Calling shutdown below still lets
							// this delayed task run, then the thread ends.
							if(self.state == RecordState.Recording)
								handleClick(activity);
						}
					});
				}
			}, 10, TimeUnit.SECONDS);
			stopTimer.shutdown();
			fadeLabel(messageView);
		}
		else {
			button.setText(String.valueOf(currentValue));
			final AlphaAnimation fader = new AlphaAnimation(1.0f, 0.0f);
			fader.setDuration(1000);
			fader.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					countdown(button, currentValue - 1);
				}
			});
			button.startAnimation(fader);
		}
	}

	/**
	 * Fades the label once a second for as long as the state stays Recording. The first fade after
	 * the state changes sets IDLE_MESSAGE and ends the loop.
	 */
	private void fadeLabel(final TextView label) {
		if(state != RecordState.Recording) {
			label.setText(Strings.IDLE_MESSAGE);
		} else {
			final AlphaAnimation fader = new AlphaAnimation(1.0f, 0.0f);
			fader.setDuration(1000);
			fader.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					fadeLabel(label);
				}
			});
			label.startAnimation(fader);
		}
	}

	/**
	 * A press in Uploading state, or during the countdown before the state changes, does nothing
	 * beyond what the branches cover.
	 */
	public void handleClick(final Activity activity) {
		if(state == RecordState.PreRecord)
			countdown(confirmButton, 3);
		else if(state == RecordState.Recording) {
			state = RecordState.Confirming;
			recordTask.stopRecording();
			if(skipUpload)
				confirmButton.setText(Strings.SAVE_LABEL);
			else
				confirmButton.setText(Strings.UPLOAD_LABEL);
			messageView.setText(Strings.IDLE_MESSAGE);
		} else if (state == RecordState.Confirming) {
			messageView.setText(Strings.UPLOADING_MESSAGE);
			confirmButton.setText(Strings.SAVE_LABEL);
			// Disabling cancel keeps the user from aborting while the file is being moved or sent.
			cancelButton.setEnabled(false);
			if(skipUpload) {
				// The directory string is joined straight to the file name, so it must end with a
				// path separator.
				new File(StoragePaths.getRecordingDir() + recordTask.getFileName())
						.renameTo(new File(StoragePaths.getMediaDir(false) + "progress_media.spx"));

			}else {
				try {
					// Sleeps one second on the calling thread before and after sending. An
					// interrupt restores the thread's interrupt flag and carries on.
					Thread.sleep(1000);
				}catch(final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Sends the recorded file as a VoiceMailGreeting message with
				// GREETING_MESSAGE_TEXT, stamped with the current time, and passes the recorder's
				// duration in seconds.
				final BitmapLoader sendTask = new MessageListTask(activity,
						null, 0, String.valueOf(0), Strings.GREETING_MESSAGE_TEXT, MessageType.VoiceMailGreeting.getCode(),
						StoragePaths.getRecordingDir() + recordTask.getFileName(), "",
						Clock.now(), false, 0);
				sendTask.setDuration(recordTask.getDurationSeconds());
				sendTask.send();
				try {
					Thread.sleep(1000);
				} catch(final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			dismissDialog();
		}
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutRes.abbey_dialog_record_greeting;
	}
}
