/*
 * Writes and reads the v2 mini header. When sending, it writes 12 bytes: a 4-byte marker, int
 * version 2, the device class and the size of what follows. When receiving, it wraps the given
 * bytes, takes byte 5 as the instruction, and ValidateHeader checks the same 4-byte marker.
 */
package com.peltadex.android.horizoncall.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MiniHeader_v2 
{
	public final static int Length      = 12;
	public final static short DeviceClass = 4;	

	public byte instruction;
	
	public byte[] data = new byte[Length];
	
	public MiniHeader_v2(short size)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) 0x8C);
		buffer.put((byte) 0x9E);
		buffer.put((byte) 0x8E);
		buffer.put((byte) 0x9E);
		buffer.putInt(2);
		buffer.putShort(DeviceClass);
		buffer.putShort(size);
	}

	/**
	 * Header_v2 passes 6 bytes here, so data[5] is the last byte received; data then has a
	 * different length from Length.
	 */
	public MiniHeader_v2(byte[] bytes)
	{
		this.data = bytes;
		this.instruction = data[5];
	}
	
	public boolean ValidateHeader()
	{
		if ( data[0] == (byte) 0x8C &&
			 data[1] == (byte) 0x9E &&
			 data[2] == (byte) 0x8E &&
			 data[3] == (byte) 0x9E )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
