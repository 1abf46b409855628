package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

/** A request whose entries and extra data the caller has already encoded. */
public class OutgoingPacket extends Message2
{
	public OutgoingPacket(byte[] salt, MessageType instruction, long destination, int fileSize, byte entryCount, byte[][] entries, byte[] extraData, boolean flag)
	{
		super(salt, instruction, destination, fileSize, entryCount, entries, extraData, flag);
	}
}
