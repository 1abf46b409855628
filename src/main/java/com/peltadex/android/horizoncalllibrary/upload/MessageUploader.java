/*
 * Sends a text message in the background by normalizing the recipient number and handing it to a
 * BitmapLoader upload. Returns that upload's code, or -2 when there is no connection or any
 * exception occurs.
 */
package com.peltadex.android.horizoncalllibrary.upload;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;

@SuppressWarnings("rawtypes")
public abstract class MessageUploader extends MessageSendTask {
	
	
	public MessageUploader(Activity activity, long sessionId, String uri, String body, String conversationId, long messageTime, boolean updateInfo, int attempts) {
		super(activity, sessionId, uri, body, conversationId, messageTime, updateInfo, attempts);
	}
	
	protected Integer upload(Void... params) { 
		Integer result;
		try {
			
			if (!Session.isConnected()) {
				result = -2;
			}
			else {	
				String terminalId = Settings2.getString(SettingKey.TerminalID);
				long billingId = Settings2.getLong(SettingKey.BillingID);
				// A normalized number that does not parse as a long throws, and the catch turns
				// that into -2.
				long recipientBillId = Long
						.parseLong(Session.normalizeNumber(phoneNumber));

				// The upload runs synchronously on this background thread with an empty message
				// id, its own update flag off and attempts at zero.
				result = new BitmapLoader((Activity) activityRef.get(), sessionId, String.valueOf(recipientBillId), messageBody,
						MessageType.Text.getCode(), "", conversationId, messageTime, false, 0).upload();
			}
		} catch (Exception ex) {
			Session.logError("MessageUploader", "Error sending message to " + phoneNumber, ex);
			result = -2;
		} finally {
			sending = false;
			
		}

		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] params) {
		return upload((Void[])params);
	}
}
