/*
 * Fixes the MessageSendTask result type to Integer and adds a message type and message id, filled
 * either from a CallInfo or from explicit values.
 */
package com.peltadex.android.horizoncalllibrary.upload;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.model.CallInfo;

public abstract class BaseMessageTask<Params, Progress, Result> extends
		MessageSendTask<Params, Progress, Integer> {
	protected byte messageType;
	protected String messageId;

	public BaseMessageTask(Activity activity, long sessionId, CallInfo ci,
			long balance, boolean updateInfo, int attempts) {
		// The CallInfo's number is passed both as the recipient and as the conversation id.
		super(activity, sessionId, ci.getNumber(), ci.getMessage(), ci.getNumber(), balance, updateInfo,
				attempts);
		messageType = ci.getType();
		// The numeric message id is kept as a string, so both constructors store the same form.
		messageId = String.valueOf(ci.getMessageId());
	}
	
	public BaseMessageTask(Activity activity, long sessionId, String phoneNumber, String messageBody, byte messageType, String messageId, String conversationId,
			long balance, boolean updateInfo, int attempts) {
		super(activity, sessionId, phoneNumber, messageBody, conversationId, balance, updateInfo, attempts);
		this.messageType = messageType;
		this.messageId = messageId;
	}

	public void setMessageType(byte messageType) {
		this.messageType = messageType;
	}
}
