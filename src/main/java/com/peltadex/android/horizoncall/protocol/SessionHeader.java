package com.peltadex.android.horizoncall.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * HeaderSec's layout followed by the 8-byte session id from the login reply: mini header (6),
 * user ext (8), terminal id (10), billing id (8), session id (8), little-endian. The instruction
 * is written as given, so callers add the Security flag themselves, as CreditTopUp does. Like
 * Header, the terminal id must encode to exactly 10 bytes.
 */
public class SessionHeader
{
	public static final int Length = 40;

	public byte[] data = new byte[Length];
	public MiniHeader miniHeader;

	public SessionHeader(byte[] session, int instructionID, long userExt, String terminalId, long billingId)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		miniHeader = new MiniHeader(instructionID);

		byteBuffer.put(miniHeader.data);
		byteBuffer.putLong(userExt);
		byteBuffer.put(terminalId.getBytes());
		byteBuffer.putLong(billingId);
		byteBuffer.put(session, 0, 8);
	}
}
