/*
 * Requests a secure-chat encryption key from a node, sending the request id, notify flag,
 * recipient and contact id in a SecureChatPacket. A non-empty response text is stored under "00"
 * plus the request id and passed to EncryptionKeyManager to request the key. An empty or null
 * response records a key error under the same id and refreshes the messages screen on the UI
 * thread.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.ResponseReader.EncryptionKeyManager;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.SecureChatPacket;

import java.util.List;

public class SecureChatRequest extends NodeRequest {

	protected final String recipient;
	protected boolean notifyUser;
	protected final long contactId;
	protected Activity activity;

	private static final Object LOCK = new Object();

	/**
	 * Defaults to no notification, an empty recipient and contact id 0.
	 */
	public SecureChatRequest(Activity activity, long requestId) {
		super(requestId, MessageType.SecureChat, 0);
		this.activity = activity;
		this.notifyUser = false;
		this.recipient = "";
		this.contactId = 0;
	}

	public SecureChatRequest(Activity activity, long requestId, boolean notifyUser, String recipient, long contactId) {
		super(requestId, MessageType.SecureChat, 0);
		this.activity = activity;
		this.notifyUser = notifyUser;
		this.recipient = recipient;
		this.contactId = contactId;
	}

	@Override
	protected ReplyStatus processReply(SocketConnection socket,
			Message2 response) {
		return ReplyStatus.OK;
	}

	@Override
	protected Message2 buildRequest(byte[] readBytes, long requestId2,
			boolean allowFailover) {
		// Uses the stored requestId, not the requestId2 argument.
		return new SecureChatPacket(readBytes, this.requestId, this.notifyUser, this.recipient, this.contactId);
	}

	@Override
	protected Transport getProtocol() {
		// The transport depends on the service type held by the parent request.
		return AppState.getTransport(serviceType);
	}

	@Override
	protected void handleResponseLines(int count, List<String> messages) {
		super.handleResponseLines(count, messages);
		// Logs the first response line after the parent's handling.
		String keyResponse = messages.get(0);
		Session.logDebug(super.getLogTag(), keyResponse);
	}

	@Override
	protected void onResponseText(String responseText) {
		if (StringUtils.isNullOrEmpty(responseText)) {
			Session.setKeyError("00"+requestId, Strings.secureChatLabel + " - Key Server Error");
			// Without a current activity the error is recorded but no refresh is posted.
			if (AppContext.currentActivity != null) {
				AppContext.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MessagesActivity.refreshScreen();						
					}					
				});				
			}
			
		}
		else {
			Session.setKeyResponse("00"+requestId, responseText);
			String userId = String.valueOf(Settings2.getLong(SettingKey.UserExt));
			Session.logDebug("SecureChat: " + userId, "*Request Key -> received");
			// Keyed by the current user's extension and this request id.
			EncryptionKeyManager keyManager = new EncryptionKeyManager(userId, String.valueOf(this.requestId), responseText);
			keyManager.requestKey(true);
		}
	}

	@Override
	public Object getLock() {
		return LOCK;
	}
}
