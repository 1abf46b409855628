/*
 * Sends a user extension lookup over TCP and keeps the second response line as the result.
 * buildRequest adds the lookup key only when it is non-empty, and every reply is accepted as OK.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.message.UserExtLookupMessage;

import java.util.List;

public class UserExtLookupRequest extends NodeRequest {

	private static final Object sharedLock = new Object();

	private final RequestType lookupType = RequestType.UserExtLookup;
	private final String lookupKey;

	private String lookupResult;

	public UserExtLookupRequest(final String lookupKey) {
		// Where TransferRequest passes its timeout, this passes 0, together with the Admin type
		// and the Unknown code.
		super(0, com.peltadex.android.horizoncalllibrary.feature.MessageType.Admin, MessageType.Unknown.getCode());
		this.lookupKey = lookupKey;
	}

	@Override
	protected ReplyStatus processReply(final SocketConnection connection, final Message2 message) {
		return ReplyStatus.OK;
	}

	@Override
	protected Message2 buildRequest(final byte[] salt, final long requestId, final boolean reattempt) {
		// A null or empty key picks the two-argument message, so the lookup is sent with no key
		// rather than with an empty one.
		return StringUtils.isNullOrEmpty(lookupKey) ? new UserExtLookupMessage(salt, lookupType) : new UserExtLookupMessage(
				salt, lookupType, lookupKey);
	}

	@Override
	protected Transport getProtocol() {
		return Transport.Tcp;
	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected void handleResponseLines(final int statusCode, final List<String> lines) {
		super.handleResponseLines(statusCode, lines);

		if (lines.size() >= 2) {
			lookupResult = lines.get(1);
		}
	}

	@Override
	protected void onResponseText(final String message) {

	}

	/**
	 * Null until a response with at least two lines has been handled.
	 */
	public String getLookupResult() {
		return lookupResult;
	}

	@Override
	public Object getLock() {
		return sharedLock;
	}
}
