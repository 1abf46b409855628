/*
 * Builds a little-endian credit top-up request in a 48-byte array: the session header bytes first,
 * then the eight-byte credit code.
 */
package com.peltadex.android.horizoncall.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CreditTopUp
{
	public byte[] data= new byte[48];
	public SessionHeader sessionHeader;
	
	public CreditTopUp(byte[] session, long userExt, String terminalId, long billingId,long creditCode)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Security (0x40) is added to the instruction number, so CreditTopUp (5) is sent as 69.
		sessionHeader = new SessionHeader(session,InstructionsVoiceServer.CreditTopUp + InstructionsVoiceServer.Security, userExt, terminalId, billingId);
				
		this.creditCode = creditCode;

		byteBuffer.put(sessionHeader.data);
		byteBuffer.putLong(this.creditCode);
	}
	
	long creditCode;
}
