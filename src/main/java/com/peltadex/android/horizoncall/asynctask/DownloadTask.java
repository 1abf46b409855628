package com.peltadex.android.horizoncall.asynctask;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.DbMessageWithReply;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.support.FileSystem;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Downloads pending text messages, then voicemails, then data messages, one per request, and
 * notifies about each one while the app is hidden.
 */
public class DownloadTask extends AbstractAsyncTask<Void, Integer, Integer> {

	private static final String logTag = DownloadTask.class.getName();
	protected static final int ERROR_NO_SD_CARD = -1;

	/**
	 * Static and shared by all instances. Holds the most recently downloaded message.
	 */
	private static DbMessage message = null;
	/** Downloaded messages waiting for onProgressUpdate, one per published progress. */
	private static final ConcurrentLinkedQueue<DbMessage> pending = new ConcurrentLinkedQueue<DbMessage>();
	private static Object Lock = new Object();
	protected static boolean isRunning = false;

	@Override
	protected Integer doInBackground(Void... voids) {
		// Only one download runs at a time across all instances. A second task returns null at
		// once and shows nothing.
		synchronized (Lock) {
			if (isRunning) {
				return null;
			} else
				isRunning = true;

		}
		try {
			
			String terminalId = Preferences.getString(Preference.TerminalID);
			long billingId = Preferences.getLong(Preference.BillingID);

			if (!FileSystem.IsSDCardAvailable()) {
				isRunning = false;
				
				return ERROR_NO_SD_CARD;
			}

			// Without enough credit for the pending download cost, the task ends with null and
			// nothing is shown.
			if (!ServerHub.userInfo.HasEnoughCreditForPendingMessageDownloadCost()) {
				return null;
			}

			int temp = 0;
			// Text Messages
			while (ServerHub.userInfo.HasTextMessage()) {
				DbMessageWithReply info = Session.Server.GetUserTextMessage(terminalId, billingId);

				temp = info.GetReply();
				if (temp != 200 || info.GetMessage() == null)
					return temp;
				else {
					message = info.GetMessage();
					pending.add(message);
					ServerHub.userInfo.DecreaseTextMessageCount();
					// 200 tells onProgressUpdate that message holds a fresh download.
					publishProgress(200);
				}
			}
			// Voicemails
			while (ServerHub.userInfo.HasVoicemailMessage()) {

				DbMessageWithReply info = Session.Server.GetUserVoicemail(terminalId, billingId);

				temp = info.GetReply();
				if (temp != 200 || info.GetMessage() == null)
					return temp;
				else {
					message = info.GetMessage();
					pending.add(message);
					ServerHub.userInfo.DecreaseVoicemailCount();
					publishProgress(200);
				}
			}
			while (ServerHub.userInfo.HasDataMessage()) {
				DbMessageWithReply info = Session.Server.GetUserDataMessageSizeAndDataMessage(terminalId, billingId);

				temp = info.GetReply();

				if (temp != 200 || info.GetMessage() == null)
					return temp;
				else {
					message = info.GetMessage();
					pending.add(message);
					ServerHub.userInfo.DecreaseDataMessageCount();
					publishProgress(200);
				}
			}

			return null;

		} catch (Exception e) {
			Session.logMessage(logTag, "DownloadTask exception", e);

		} finally {
			// Cleared on every exit path, including exceptions, so the next task can run.
			isRunning = false;
			Session.logMessage(logTag, "Finished DownloadTask");
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Notifies only while the app is hidden. Type 0 is a text message, 1 is a voicemail, 10
		// gets no notification, and any other type counts as a data message.
		DbMessage message = values[0] == 200 ? pending.poll() : null;
		if (values[0] == 200 && message != null && CallManager.isAppHidden && Session.getContext()!= null){
			if(message.GetType()==0)
				UserNotification.NotifyTextMessage(Session.getContext(), message.GetNumber(), message.GetMessage());
			else if(message.GetType()==1)
				UserNotification.NotifyNewVoicemail(Session.getContext(), message.GetNumber());
			else if(message.GetType()==10)
				;
			else 
				UserNotification.NotifyNewDataMessage(Session.getContext(), message.GetNumber());
		}
	}
	@Override
	protected void onCancelled(Integer result)
	{
		isRunning = false;
		Session.logMessage(logTag, "onCancelled() called.");
		super.onCancelled(result);
	}
	@Override
	protected void onPostExecute(Integer result) {
		// -4 and 23 show the out-of-credit message and stop here. All other results fall through
		// to the second chain, which handles -1 and 6.
		if (result == null)
		{
			// do nothing
		}
		else if( result == 14)
		{
			MainActivity.ShowTitleMessageWithOk(AppStrings.Error_Not_Allowed, AppStrings.Text_New_Message + " " + AppStrings.Error_Download_Failed);
		}
		else if (result == 9) {
			MainActivity.HandleSessionExpired(MainActivity.getInstance());
		} else if (result != -4&&result != 23) {
			
		} else {
			MainActivity.ShowTitleMessageWithOk(AppStrings.Error_Out_Of_Credit, AppStrings.Text_New_Message + " " + AppStrings.Error_Download_Failed);
			return;
		}
		if( result == null )
		{
			// do nothing
		}
		else if (result == ERROR_NO_SD_CARD) {
			
			MainActivity.ShowTitleMessageWithOk(AppStrings.Error_SD_Card, AppStrings.Text_New_Message + " " + AppStrings.Error_Download_Failed);

		} else if (result == 6) {
			MainActivity.ShowTitleMessageWithOk(AppStrings.Error_Error, AppStrings.Text_New_Message + " " + AppStrings.Error_Download_Failed);

		}
	}
}
