package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

/**
 * Transfers the current call to another user (the destination). Entries: the user, the call's
 * session id, protocol version and revision, call flags, timestamp, call type, call instance,
 * quality, call state, and "Line" or "Phone" for the leg the call goes on.
 */
public class TransferMessage extends Message2
{
	public TransferMessage(byte[] salt, long user, String sessionId, short protocolVersion, short revision, byte callFlags,
			long timestamp, long destination, byte callType, long callInstance, byte quality, byte callState, boolean lineCall)
	{
		super(salt, MessageType.Transfer, destination, 0, String.valueOf(user), sessionId, String.valueOf(protocolVersion),
				String.valueOf(revision), String.valueOf(callFlags), String.valueOf(timestamp), String.valueOf(callType),
				String.valueOf(callInstance), String.valueOf(quality), String.valueOf(callState), lineCall ? "Line" : "Phone");
	}
}
