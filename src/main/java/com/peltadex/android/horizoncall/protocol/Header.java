/*
 * Encodes and decodes a 32-byte little-endian header made of a six-byte MiniHeader, an eight-byte
 * user PIN, ten terminal-id bytes and an eight-byte billing id (6+8+10+8=32). The first
 * constructor fills data from values, and the second parses a received buffer back into the
 * fields.
 */
package com.peltadex.android.horizoncall.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Header
{
	public byte[] terminalId = new byte[10];
	public String terminalString;
	
	public long userPin;
	public long billingId;
	
	public MiniHeader miniHeader;
	
	public byte[] data= new byte[32];
	
	public Header(int instructionID, long userPIN, String terminalId, long billingId)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		miniHeader = new MiniHeader(instructionID);
		
		this.userPin = userPIN;
		// The layout holds only if terminalId encodes to exactly ten bytes in the platform
		// charset. More bytes make a later put throw BufferOverflowException, and fewer leave zero
		// bytes at the end.
		this.terminalId = terminalId.getBytes();
		this.billingId = billingId;

		byteBuffer.put(miniHeader.data);
		byteBuffer.putLong(this.userPin);
		byteBuffer.put(this.terminalId);
		byteBuffer.putLong(this.billingId);
	}
	
	
	public Header(byte[] data)
	{
		// The input must hold at least 32 bytes, or a get throws BufferUnderflowException.
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        byte[] miniheaderData = new byte[MiniHeader.Length];
        
        byteBuffer.get(miniheaderData);
        miniHeader = new MiniHeader(miniheaderData);
        
		userPin=byteBuffer.getLong();
		// Fills the default ten-byte array, which this constructor never replaces.
		byteBuffer.get(terminalId);
		
		terminalString= new String(terminalId);
		billingId=byteBuffer.getLong();

	}
}
