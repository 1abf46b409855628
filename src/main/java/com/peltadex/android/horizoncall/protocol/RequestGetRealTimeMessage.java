package com.peltadex.android.horizoncall.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A message pushed on the router socket. Text (0x07) and voicemail (0x05) use the legacy header:
 * mini header, 8-byte sender ext, 2-byte unsigned size (16 bytes). Data messages (0x08) carry a
 * 4-byte size instead (18 bytes), and may be followed by one byte naming the message type.
 */
public class RequestGetRealTimeMessage
{
	public static final int LegacyMessageHeaderLength = MiniHeader.Length + 8 + 2;
	public static final int DataMessageHeaderLength = MiniHeader.Length + 8 + 4;

	protected byte instruction;
	protected long userExt;
	protected int size;

	public RequestGetRealTimeMessage(byte[] data)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		instruction = data[5];
		byteBuffer.position(MiniHeader.Length);
		userExt = byteBuffer.getLong();
		if (instruction == InstructionsTerminal.PushData)
			size = byteBuffer.getInt();
		else
			size = byteBuffer.getChar();
	}

	public long GetUserExt()
	{
		return userExt;
	}

	public int GetSize()
	{
		return size;
	}

	public byte GetInstruction()
	{
		return instruction;
	}
}
