/*
 * Keeps the instruction codes that login-style subclasses publish as progress, and turns each one
 * on the UI thread into a prompt or a screen refresh on the main, messages or settings screens. A
 * subclass calls publishProgress with one of these codes from doInBackground. onProgressUpdate
 * here then picks the action. The finishing error-code dialog is inherited from
 * AbstractServerRequestTask, and starting the task goes through Execute in AbstractAsyncTask.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.layout.SettingsActivity;

public class AbstractLoginTask extends AbstractServerRequestTask {

	/**
	 * Each value is matched as progress[0] in onProgressUpdate, so each must stay distinct from
	 * the others.
	 */
	protected static final int InstructionErrorSDCard = 1001;
	protected static final int InstructionUpdateConversations = 1002;
	protected static final int InstructionShowMessages = 1003;
	protected static final int InstructionRinging = 1004;
	protected static final int InstructionUpdateStatus = 1005;
	protected static final int InstructionPromptAutoRegister = 1006;
	protected static final int InstructionShowWrongVersion = 1007;
	protected static final int InstructionShowWarning = 10008;
	protected static final int InstructionHideWarning = 10009;
	protected static final int InstructionShowWrongPIN = 10010;
	protected static final int InstructionShowExpired = 10011;
	
	
	public AbstractLoginTask(Activity activity) {
		super(activity);
	
	}

	@Override
	protected Integer doInBackground(Integer... params) {
						
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {		
		super.onProgressUpdate(progress);
		
		// Only the first progress value is read, and any further values are ignored.
		int instruction = progress[0];
		
		// A code with no case here falls out of the switch with no effect.
		switch(instruction) {
		case InstructionErrorSDCard:
			MainActivity.ShowMessageWithOk(AppStrings.Error_SD_Card);
			break;
		case InstructionUpdateConversations:
			MessageConversationsFragment.UpdateScreen();
			break;
		// Starts a SyncTask with parameter 1 and refreshes both message screens at once, without
		// waiting for that sync to finish.
		case InstructionShowMessages:
			SyncTask syncTask;
			syncTask = new SyncTask(MainActivity.getInstance());
			syncTask.Execute(1);
			MessageConversationsFragment.UpdateScreen();
			MessagesActivity.UpdateScreen();
			break;		
		case InstructionUpdateStatus:
			SettingsActivity.UpdateScreen();
			break;
		case InstructionPromptAutoRegister:
			MainActivity.ShowContineAutoRegister();
			break;
		// Sets the wrong-PIN status, then runs the wrong-version steps as well, so UpdateStatus is
		// called a second time with Error_Wrong_Version before the screen refresh.
		case InstructionShowExpired:
			SettingsActivity.UpdateStatus(MainActivity.Error_Wrong_PIN);
			SettingsActivity.UpdateScreen();
			// falls through to the wrong version prompt
		case InstructionShowWrongVersion:
			// The activity comes from the weak reference and is null if it has already been
			// collected.
			MainActivity.ShowWrongVersion(this.weakRefActivity.get());
			SettingsActivity.UpdateStatus(MainActivity.Error_Wrong_Version);
			SettingsActivity.UpdateScreen();
			break;
		case InstructionShowWrongPIN:
			SettingsActivity.UpdateStatus(MainActivity.Error_Wrong_PIN);
			MainActivity.ShowMessageWithOk(this.weakRefActivity.get(), MainActivity.Error_Wrong_PIN);
			break;
		case InstructionShowWarning:
			MainActivity.ShowConnectionWarning(true);
			break;
		case InstructionHideWarning:
			MainActivity.ShowConnectionWarning(false);			
			break;
		}
		
	}
	
}
