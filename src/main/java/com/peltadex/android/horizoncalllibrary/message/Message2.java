package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncall.protocol_v2.Header_v2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;

import java.nio.charset.Charset;

/**
 * A request to a node: a v2 header (the app's Header_v2) carrying the instruction, the
 * destination and the request's entries, signed with the salt the node sent and the pins.
 * Entries are UTF-8 text; numbers go as their decimal digits.
 */
public class Message2
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	protected final Header_v2 header;

	protected Message2(byte[] salt, MessageType instruction, long destination, int fileSize, byte entryCount, byte[][] entries, byte[] extraData, boolean flag)
	{
		header = new Header_v2(salt, instruction.getCode(), destination, fileSize, entryCount, entries, extraData, flag);
	}

	protected Message2(byte[] salt, MessageType instruction, long destination, int fileSize, String... entries)
	{
		this(salt, instruction, destination, fileSize, (byte) entries.length, encode(entries), null, false);
	}

	public static byte[][] encode(String... entries)
	{
		byte[][] bytes = new byte[entries.length][];
		for (int i = 0; i < entries.length; i++)
			bytes[i] = entries[i] == null ? new byte[0] : entries[i].getBytes(UTF8);
		return bytes;
	}

	public byte[] toBytes()
	{
		return header.getData();
	}
}
