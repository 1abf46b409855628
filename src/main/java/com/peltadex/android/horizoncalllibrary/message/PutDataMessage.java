package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

/**
 * Puts a message for the recipient on the node. The header's file size announces the payload
 * (the message packet's bytes), which goes after the node's OK; the one entry is the message's
 * local id.
 */
public class PutDataMessage extends Message2
{
	private final byte[] payload;

	public PutDataMessage(byte[] salt, long recipient, MessagePacket data, long dataId)
	{
		super(salt, MessageType.PutDataMessage, recipient, data.getRawBytes().length, String.valueOf(dataId));
		payload = data.getRawBytes();
	}

	public byte[] getPayload()
	{
		return payload;
	}
}
