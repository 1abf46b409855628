/*
 * Six-byte header prefix made of four fixed marker bytes, the constant 0x04 and then the
 * instruction's low byte. One is built from an instruction number or wrapped around received
 * bytes; ValidateHeader checks only the four marker bytes.
 */
package com.peltadex.android.horizoncall.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MiniHeader
{
	public static int Length = 6;
	
	public byte[] data= new byte[Length];
	public byte instruction;
	
	public MiniHeader(int instruction)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		byteBuffer.put((byte)0x9E);
		byteBuffer.put((byte)0x8E);
		byteBuffer.put((byte)0x9E);
		byteBuffer.put((byte)0x8C);
		
		byteBuffer.put((byte)0x04);
		// The cast keeps the low eight bits, so 69 fits, while values above 255 wrap.
		byteBuffer.put((byte)instruction);
	}
	
	
	public MiniHeader(byte[] input)
	{
		// Keeps the caller's array itself. Reading index 5 needs at least six bytes.
		data=input;
		instruction=data[5];
	}
	

	public boolean ValidateHeader()
	{
		if ((data[0] == (byte)0x9e) &&
			(data[1] == (byte)0x8e) &&
			(data[2] == (byte)0x9e) &&
			(data[3] == (byte)0x8c))
			return true;
		else
			return false;
	}
}
