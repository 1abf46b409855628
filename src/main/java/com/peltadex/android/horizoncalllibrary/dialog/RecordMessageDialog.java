/*
 * Records a custom progress audio clip and saves it as the chosen custom progress media. state
 * steps PreRecord, Recording, Confirming: the record button deletes leftover temp clips and calls
 * stopRecording, which in PreRecord runs a three-step countdown before starting the recorder and
 * in Recording stops it, moves the file into the media directory and saves its path. Recording
 * stops on its own after ten seconds if still running. dismissDialog closes the dialog once a
 * recording is being confirmed and otherwise hands over to the fragment's ring-back file picker.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.Resources2;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RecordMessageDialog extends ConfirmDialog {

	final SettingsFragment settingsFragment;
	
	private RecordState state;
	protected Button recordButton;
	private final VoicemailRecorder recorder;
	private static final String TAG = RecordMessageDialog.class.getName();
	/**
	 * createView runs inside the super call before settingsFragment and recorder are assigned; its
	 * listener reads them only when clicked.
	 */
	public RecordMessageDialog(Fragment fragment, String title, String message) {
		super(fragment.getActivity(), title, message);
		// The fragment must be a SettingsFragment, or this cast throws.
		settingsFragment = (SettingsFragment)fragment;
		state = RecordState.PreRecord;
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		recorder = new VoicemailRecorder(-1, "progress_media.spx");
	}
	
	/**
	 * Each step shows the count and chains the next step from a one-second fade: 3, 2, 1, then at
	 * 0 recording starts, about three seconds after the click.
	 */
	private void runCountdown(final Button button, final int count) {
		if (count == 0) {
			state = RecordState.Recording;
			button.setText(Strings.recordStart);
			messageView.setText(Strings.recordingHint);
			recorder.Execute();
			final RecordMessageDialog self = this;
			// Stop automatically after 10 seconds of recording
			button.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The state check makes this a no-op when recording was already stopped by
					// hand.
					if (self.state == RecordState.Recording) 
						self.stopRecording(settingsFragment);
				}
			}, TimeUnit.SECONDS.toMillis(10));

			// Starts the message blinking for as long as recording runs.
			fadeMessage(messageView);
		} else {
			button.setText(String.valueOf(count));
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(1000);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					runCountdown(button, count - 1);
				}
			});
			button.startAnimation(fadeOutAnimation);
			
		}
		
	}
	
	/**
	 * Repeats a one-second fade while Recording; the first call after the state changes sets the
	 * prompt text and ends the chain.
	 */
	private void fadeMessage(final TextView view) {
		if (state != RecordState.Recording) 
			view.setText(Strings.recordPrompt);
		else {
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(1000);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					fadeMessage(view);
				}
			});
			view.startAnimation(fadeOutAnimation);
		}


	}
	@Override
	protected View createView(){
		View view = super.createView();
		if (view != null) {
			recordButton = view.findViewById(Resources2.IdRes.buttonRecord);
			final RecordMessageDialog self = this;
			recordButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					// listFiles returns null when the directory cannot be listed, which the null
					// check below handles.
					File[] matchingFiles = new File(StoragePaths.getTempDir()).listFiles( new FilenameFilter() {
					    @Override
					    public boolean accept(File dir, String name) {
					        return name.matches("progress_media_.*\\.spx");
					    }
					});
					if (matchingFiles != null) {
						for (File f : matchingFiles) {
							if (!f.delete())
								Session.logDebug(TAG, "Cannot remove " + f);
						}
					}
					// Disabling confirm keeps it from reaching dismissDialog while the recording
					// flow runs.
					confirmButton.setEnabled(false);
					// The click only advances the state machine; stopRecording decides what
					// happens from the current state.
					self.stopRecording(settingsFragment);
				}
				
			});
		}
		return view;
	}
	public void stopRecording(Fragment fragment) {
		// In Confirming, a call does nothing.
		if (state == RecordState.PreRecord) {
			runCountdown(recordButton, 3);
		} else 
		if (state == RecordState.Recording) {
			state = RecordState.Confirming;
			recorder.stopRecording();
			recordButton.setText(Strings.confirmRecording);
			messageView.setText(Strings.confirmRecording);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				// An interruption restores the thread's interrupt flag instead of losing it.
				Thread.currentThread().interrupt();
			}
			
	        // Failure to create either directory is only logged; the move below then fails and is
	        // logged too.
	        File tempdir = new File(StoragePaths.getTempDir());
	        tempdir.mkdirs();
	        if (!tempdir.exists()) {
	        	Session.logDebug(TAG, "Cannot create " + tempdir.getAbsolutePath());
	        }
	        File mediadir = new File(StoragePaths.getMediaDir(false));
	        
	        mediadir.mkdirs();
	        if (!mediadir.exists()) {
	        	Session.logDebug(TAG, "Cannot create " + mediadir.getAbsolutePath());
	        }

	        String ringbackMediaPath= StoragePaths.getMediaDir(false) + "progress_media.spx" ;
	        File dest = new File(ringbackMediaPath);
	        File source = new File(StoragePaths.getTempDir() + recorder.getFileName());
	        // An existing destination is moved aside first because File.renameTo can fail when the
	        // target already exists on some platforms.
	        File backup = new File(ringbackMediaPath + ".bak");
	        if ( dest.exists() ) { backup.delete(); dest.renameTo(backup); }
	        // If the move fails, the backup is renamed back so the previous recording stays in
	        // place; on success the backup is deleted.
	        if (source.renameTo(dest)== false) {
	        	Session.logDebug(TAG, "Failed to move " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
	        	backup.renameTo(dest);
	        } else backup.delete();
			// The destination path is saved only when a recording is in place there.
			if (dest.exists())
				Settings2.saveSetting(SettingKey.ChosenCustomProgressMedia, ringbackMediaPath);

			SettingsFragment.refreshStatus();
			// state is Confirming here, so dismissDialog takes its cancel branch.
			dismissDialog();
		} 
		
	}
	@Override	
	public void show2(){
		settingsFragment.resetProgressToggle();
		dialog.dismiss();
	}

	@Override
	protected int getLayoutId() {
        return Resources2.LayoutRes.abbey_dialog_cancel_mp3_record;
	}
	@Override
	public boolean dismissDialog(){
		// Once a recording is being confirmed this closes like the base version; in any other
		// state the fragment's file picker is opened and the dialog dismissed.
		if ( state == RecordState.Confirming) {
			if (activityRef.get() != null && !activityRef.get().isFinishing() && dialog != null)
				dialog.cancel();
			isShowing = false;
		}
		else {
			settingsFragment.pickRingBackFile();
			dialog.dismiss();
		}
		return true;
	}
}
