/*
 * Sends a text as a PutSms request over the Sms transport, building an SmsPacket from the request
 * id and message. The reply is not inspected: processReply always returns OK and response text is
 * ignored.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.SmsPacket;

public class SmsRequest extends NodeRequest {

	protected String message;

	private static final Object LOCK = new Object();

	public SmsRequest(long requestId, String message) {
		super(requestId, MessageType.PutSms, MessageType.Unknown.getCode());
		this.message = message;
	}

	@Override
	protected ReplyStatus processReply(SocketConnection socket,
			Message2 response) {
		return ReplyStatus.OK;
	}

	@Override
	protected Message2 buildRequest(byte[] readBytes, long requestId,
			boolean allowFailover) {
		return new SmsPacket(readBytes, requestId, this.message);
	}

	@Override
	protected Transport getProtocol() {
		return Transport.Sms;
	}

	@Override
	protected void onResponseText(String responseText) {
			
	}
	
	/**
	 * One static lock shared by every SmsRequest.
	 */
	@Override
	public Object getLock() {
		return LOCK;
	}
}
