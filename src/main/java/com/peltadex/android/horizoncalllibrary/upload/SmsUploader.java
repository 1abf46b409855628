/*
 * Sends an SMS through RegistrationClient on a background task and returns a status code for
 * MessageSendTask.handleResult. The code is -2 with no connection or on any exception, -7 on low
 * battery, and otherwise the client's result code.
 */
package com.peltadex.android.horizoncalllibrary.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.manager.RegistrationClient;

public class SmsUploader extends
		MessageSendTask {

	protected int retryCount = 0;
	
	public SmsUploader(Activity activity, long sessionId,
			String recipientPhoneNumber, String message, String conversationId) {
		// Message time and attempts start at zero, and updating info is off.
		super(activity, sessionId, recipientPhoneNumber, message, conversationId, 0, false, 0);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void Execute(Object[] params) {
		executeTask((Void[]) params);
	}

	protected Integer sendSms(Void... params) {
		Integer result;
		try {
			
			if (!Session.isConnected()) {
				result = -2;
			} else if (Session.isBatteryLow()) {
				result = -7; // low Battery
			} else {	
				RegistrationClient registrationWebService = RegistrationClient
						.sendSms(Long.parseLong(Session.normalizeNumber(phoneNumber)),
								messageBody);

				result = registrationWebService.getResultCode();
			}
		} catch (Exception ex) {
			Session.logError("SMSUploader", "Error sending message to " + phoneNumber, ex);
			result = -2;
		} finally {
			// Cleared in finally, so the flag drops even when sending threw.
			sending = false;
			
		}

		return result;
	}
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	public void executeTask(Void... params) {
		// From API level 11 the task runs on the shared thread pool instead of the default serial
		// queue; older versions use plain execute.
		if (Build.VERSION.SDK_INT >= 11)
        	executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		else
			super.execute(params);
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return sendSms((Void[])params);
	}

}
