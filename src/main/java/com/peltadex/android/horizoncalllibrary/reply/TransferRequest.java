/*
 * Describes a call transfer request. The constructor stores the call, endpoint, flag and timing
 * values, and buildRequest packs them into one TransferMessage. Every reply is accepted as OK, the
 * response hooks only log, and all instances share one lock object.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.TransferMessage;

import java.util.List;

public class TransferRequest extends NodeRequest {

	/**
	 * Static, so getLock gives every TransferRequest the same object.
	 */
	private static final Object sharedLock = new Object();

	final MessageType type = MessageType.Transfer;

	protected final Activity activity;
	final long callId;
	final String address;
	final short port;
	final short portRange;
	final byte flagsA;
	final long sequenceNumber;
	final byte flagsB;
	final long timestamp;
	final byte flagsC;
	final long timeoutMillis;
	final byte flagsD;
	final boolean enabled;

	public TransferRequest(final Activity Activity, final long callId, final String address, final short port,
						   final short portRange, final byte flagsA, final long sequenceNumber, final long timeoutMillis,
						   final byte flagsB, final long timestamp, final byte flagsC, final byte flagsD, final boolean enabled) {
		// The timeout goes to the base class and is also kept in timeoutMillis, which buildRequest
		// puts into the message.
		super(timeoutMillis, MessageType.Transfer, 0);

		activity = Activity;
		this.callId = callId;
		this.address = address;
		this.port = port;
		this.portRange = portRange;
		this.flagsA = flagsA;
		this.sequenceNumber = sequenceNumber;
		this.flagsB = flagsB;
		this.timestamp = timestamp;
		this.flagsC = flagsC;
		this.timeoutMillis = timeoutMillis;
		this.flagsD = flagsD;
		this.enabled = enabled;
	}

	@Override
	protected ReplyStatus processReply(final SocketConnection connection, final Message2 message) {
		return ReplyStatus.OK;
	}

	@Override
	protected Message2 buildRequest(final byte[] salt, final long requestId, final boolean reattempt) {
		// The values follow the constructor's parameter order, with timeoutMillis after
		// sequenceNumber and before flagsB, not the field declaration order; keep the constructor
		// and the message in step when adding values.
		final Message2 message = new TransferMessage(salt, callId, address, port, portRange, flagsA, sequenceNumber,
				timeoutMillis, flagsB, timestamp, flagsC, flagsD, enabled);
		return message;
	}

	@Override
	protected Transport getProtocol() {
		// The transport is looked up in AppState by the inherited serviceType, not fixed as in
		// UserExtLookupRequest.
		return AppState.getTransport(serviceType);
	}

	@Override
	protected void handleResponseLines(final int statusCode, final List<String> lines) {
		super.handleResponseLines(statusCode, lines);

		// Expects at least one response line; an empty list makes lines.get(0) throw
		// IndexOutOfBoundsException after the base handling has run.
		Session.logDebug(getLogTag(), lines.get(0));

	}

	@Override
	protected void onResponseText(final String message) {
		if (StringUtils.isNullOrEmpty(message)) {
			return;
		}
	}

	@Override
	public Object getLock() {
		return sharedLock;
	}

}
