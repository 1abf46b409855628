/*
 * Same 32-byte little-endian layout as Header, except that the eight-byte field after the
 * MiniHeader is the user extension and the Security flag is added to the instruction when
 * encoding.
 */
package com.peltadex.android.horizoncall.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderSec
{
	public byte[] terminalId = new byte[10];
	public String terminalString;
	
	public long userext;
	public long billingId;
	
	public MiniHeader miniHeader;
	
	public byte[] data= new byte[32];
	
	public HeaderSec(int instructionID, long userext, String terminalId, long billingId)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Adding 0x40 turns instruction 5 into 69. When decoding, MiniHeader keeps that raw byte,
		// flag included.
		miniHeader = new MiniHeader(instructionID + InstructionsVoiceServer.Security);
		
		this.userext = userext;
		this.terminalId = terminalId.getBytes();
		this.billingId = billingId;

		byteBuffer.put(miniHeader.data);
		byteBuffer.putLong(this.userext);
		byteBuffer.put(this.terminalId);
		byteBuffer.putLong(this.billingId);
	}
	
	
	public HeaderSec(byte[] data)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        byte[] miniheaderData = new byte[MiniHeader.Length];
        
        byteBuffer.get(miniheaderData);
        miniHeader = new MiniHeader(miniheaderData);
        
		userext=byteBuffer.getLong();
		byteBuffer.get(terminalId);
		
		terminalString= new String(terminalId);
		billingId=byteBuffer.getLong();

	}
}
