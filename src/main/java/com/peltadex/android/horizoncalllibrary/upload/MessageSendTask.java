/*
 * Base for background send tasks whose integer result code is turned into a message status, a
 * dialog and screen refreshes. Subclasses send in doInBackground and may set result to a server
 * reply, and onPostExecute passes the code to handleResult. handleResult first updates the
 * session's message status. It then picks one dialog: from the reply's error text when a reply is
 * present and its status's isShowError is true, otherwise from the code itself. Both message
 * screens are refreshed after every outcome.
 */
package com.peltadex.android.horizoncalllibrary.upload;

import android.app.Activity;
import android.os.Message;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.ErrorMessages;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.reply.NodeResponse2;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.tasks.ExecutorCompatTask;

import java.lang.ref.WeakReference;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class MessageSendTask<Params, Progress, Result> extends
		ExecutorCompatTask {
	// Weak, so a finished activity is not held; get() may return null, which fails every
	// instanceof check below and sends those cases on to later branches.
	protected final WeakReference<Activity> activityRef;
	protected long sessionId;
	protected String phoneNumber;
	protected String messageBody;
	protected String conversationId;
	protected long messageTime;
	protected boolean sending;
	// Server reply read by handleResult; when it is null, the dialog is chosen from the result
	// code alone.
	protected NodeResponse2 result;
	private final ErrorMessages errorMessages;
	// The byte cast makes this -120, and it is compared against int result codes in handleResult.
	protected byte uploadLimitCode = (byte) 0x88;
	protected boolean enabled = false;
	protected int attempts = 0;
	public static String ERROR_CODE_3 = "-3";
	public static String ERROR_CODE_11 = "-11";
	public static String ERROR_CODE_14 = "-14";
	public static String ERROR_CODE_15 = "-15";
	public static String ERROR_CODE_16 = "-16";
	public static String ERROR_CODE_17 = "-17";
	public static String ERROR_CODE_18 = "-18";
	public static String ERROR_CODE_19 = "-19";
	public static String ERROR_DUPLICATE_MESSAGE_ID = "Duplicate Message Id";
	public static String ERROR_CANNOT_SEND_TYPE = "You cannot send this type";

	public MessageSendTask(Activity activity, long sessionId, String num, String body, String conversationId,
			long messageTime, boolean updateInfo, int attempts) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.sessionId = sessionId;
		this.phoneNumber = num;
		this.messageBody = body;
		this.conversationId = conversationId;
		this.messageTime = messageTime;
		this.errorMessages = new ErrorMessages();
		this.enabled = updateInfo;
		this.attempts = attempts;
	}
	
	protected void handleResult(Integer result) {
		String errorMessage;
		// Any code other than the two success codes is a failure: status 6 for -5 or the
		// upload-limit code, 4 otherwise.
		if (result != ReplyStatus.OK.getCode() && result != ReplyStatus.OK_ExtraCost.getCode()) {
			if (result == -5 || result == uploadLimitCode)
				Session.setMessageStatus(sessionId, 6);
			else
				Session.setMessageStatus(sessionId, 4);

			// Reply-driven branches come first and the first matching prefix wins, so their order
			// decides the dialog; short codes are checked before the full error text.
			if (this.result != null && this.result.getStatus().isShowError()) {
				String responseData;
				// The first reply message is the text matched against prefixes; with no messages
				// an empty string is used.
				if (this.result.getMessages() != null && this.result.getMessages().size() > 0)
					responseData = this.result.getMessages().get(0);
				else
					responseData = "";

				String shortCode = errorMessages.getShortErrorMessage(this.result.getStatus(), responseData);
				errorMessage = errorMessages.getErrorMessage(this.result.getStatus(), responseData);

				if (shortCode.startsWith(ERROR_CODE_14)
						&& activityRef.get() instanceof MessagesActivity) {
					MessagesActivity.showInviteDialog(
							(MessagesActivity) activityRef.get(), sessionId,
							phoneNumber, messageBody, messageTime);
				} else if (shortCode.startsWith(ERROR_CODE_11)
						&& activityRef.get() instanceof MessagesActivity) {
					AppContext.showCreditDialog(activityRef.get(), errorMessage);
				}  else if (shortCode.startsWith(ERROR_CODE_18) || shortCode.startsWith(ERROR_CODE_19)) {
					// do nothing
				} else if (responseData.startsWith(Strings.serverUpdatePrefix)) {
					// The update reply is split on semicolons and fields 1 and 2 are read as
					// server version and URL, so it needs at least three fields.
					String[] param = responseData.split(";");
					AppState.current.setServerVersion(param[1]);
					AppState.current.setServerUrl(param[2]);
					// The activity is set on the shared handler before the empty message is posted
					// to it.
					AppContext.updateHandler.activity = activityRef.get();
					AppContext.updateHandler.sendMessage(new Message());
				} else if (errorMessage.startsWith(ERROR_DUPLICATE_MESSAGE_ID) ||
						errorMessage.startsWith(ERROR_CANNOT_SEND_TYPE)) {
					// do nothing
				} else if (errorMessage.startsWith(Strings.inviteErrorPrefix)
						&& activityRef.get() instanceof MessagesActivity) {
					MessagesActivity.showInviteDialog(
							(MessagesActivity) activityRef.get(), sessionId,
							phoneNumber, messageBody, messageTime);
				} else if (errorMessage.startsWith(Strings.creditExpiredPrefix)
						&& activityRef.get() instanceof MessagesActivity) {
					AppContext.showCreditExpiredDialog(activityRef.get());
				} else if (errorMessage.startsWith(Strings.creditErrorPrefix)
						&& activityRef.get() instanceof MessagesActivity) {
					AppContext.showCreditDialog(activityRef.get(), errorMessage);
				} else {
					AppContext.showErrorDialog(activityRef.get(), errorMessage);
				}

			} else if (result == ReplyStatus.DailyLimitExceeded.getCode()) {
				AppContext.showErrorDialog(activityRef.get(), Strings.dailyLimitExceeded);

			} else if (result == ReplyStatus.InsufficientCreditExpired.getCode()) {
				AppContext.showCreditExpiredDialog(activityRef.get());

			} else if (result == -4 || result == ReplyStatus.OutOfCredit.getCode()
					|| result == ReplyStatus.NoCredit.getCode()) {
				AppContext.showCreditDialog(activityRef.get(), Strings.noCredit);

			} else if (result == -2) {
				AppContext.showErrorDialog(activityRef.get(), Strings.noConnection);
			} else if (result == uploadLimitCode) {
				// Integer division truncates: a limit of 1,000,000 bytes shows as 976 KB.
				int maxUploadKb = Settings2
						.getInt(SettingKey.MaxUploadMessageBytes) / 1024;
				String msg = String.format(Strings.messageTooLargeFormat, maxUploadKb);
				AppContext.showErrorDialog(activityRef.get(), msg);
			} else if (result == -7) {
				AppContext.showErrorDialog(activityRef.get(), Strings.lowBattery);
			} else if (result == 6) {
				AppContext.showErrorDialog(activityRef.get(), Strings.sendFailed);
			} else {
				AppContext.showErrorDialog(activityRef.get(), Strings.sendFailed);
			}

		} else {
			// Success marks status 0, clears the pending flag and records a fresh last-update
			// time.
			Session.setMessageStatus(sessionId, 0);
			Session.setPending(sessionId, false);
			CallManager.updateLastUpdate();
		}

		// Runs for success and failure alike, so both screens reflect the new status.
		MessagesActivity.refreshScreen();
		SettingsFragment.requestScreenUpdate();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Integer) result);
	}
}
