package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Retries login every 500 ms until LoginOk returns true.
 */
public class LoginThread extends AbstractLoginTask{

	private static final String logTag = LoginThread.class.getName();

	/**
	 * Volatile, so a change made by another thread is seen by the loop.
	 */
	protected volatile boolean shouldWork = false;

	private boolean loginSucceeded = false;

	public LoginThread(Activity activity) {
		super(activity);
		shouldWork = true;
	}

	@Override
	protected Integer doInBackground(Integer... networkStatus) {
		while (shouldWork) {
			if (LoginOk()) {
				if (loginSucceeded) {
					CallManager.SetShouldRegister(true);
				}
				break;
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Session.logMessage(logTag,"Failed to sleep", e);
					shouldWork = false;
					Thread.currentThread().interrupt();
				}
			}
		}

		// Always 200, whatever the login outcome.
		return 200;
	}

	protected boolean LoginOk() {
		long UserExt = Preferences.getLong(Preference.UserExt);
		String terminalID = Preferences.getString(Preference.TerminalID);
		long billingID = (long) Preferences.getLong(Preference.BillingID);
		int loginStatus;
		try {
			
			loginStatus = Session.Server.GetUserInfoMobileGeneric(UserExt, terminalID, billingID);
		} catch (NoSuchAlgorithmException e) {
			Session.logMessage(logTag, "No SHA1 on this phone!", e);
			// Both exceptions end the retry loop as well as a success does.
			return true;
		} catch (IOException e) {
			Session.logMessage(logTag, "Error connecting to server. Quit.", e);
			return true;
		}

		// 1 is success and may start a download of pending messages. 255 means the server shut
		// down, and it is the only answer that leads to another try.
		if (loginStatus == 1) {
			if(Preferences.getBoolean(Preference.AutoDownloadVoicemails))
			{
				DownloadTask task = new DownloadTask();
				task.Execute();
			}
			loginSucceeded = true;
			return true;
		} else if (loginStatus == 255) {
			Session.logMessage(logTag, "Received shutdown from server during Login(). Reconnecting...");
			return false;
		}
		else {
			// Any other status turns auto-register off and is published as a progress code: 203
			// becomes 1007, 3 becomes 10010, and all others become 10011.
			Session.logMessage(logTag, "Invalid response [" + loginStatus + "] during Login(). Disabling Auto-Register");
			Preferences.setBoolean(Preference.AutoRegister, false);

			if (loginStatus == 203) {
				publishProgress(1007);
			} else if (loginStatus == 3) {
				publishProgress(10010);
			} else if (loginStatus == 0) {
				publishProgress(10011);
			} else if (loginStatus == 2) {
				publishProgress(10011);
			} else {
				publishProgress(10011);
			}
			return true;
		}
	}
}
