/*
 * Decodes a remote command packet in little-endian order: a 6-byte mini header, one instruction
 * byte, then four parameter bytes. The constructor fills only instruction and parameter1. A packet
 * shorter than 11 bytes makes ByteBuffer throw BufferUnderflowException.
 */
package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncall.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RemoteCommand
{
	public int	instruction;
	public byte [] parameter1 = new byte[4];
	public byte [] parameter2 = new byte[4];
	public byte [] parameter3 = new byte[4];
	
    public RemoteCommand(byte [] packet)
    {
		ByteBuffer rawMessage = ByteBuffer.wrap(packet);
		rawMessage.order(ByteOrder.LITTLE_ENDIAN);
		
		// 6-byte mini header precedes the instruction byte
		byte [] bytes = new byte [6];
		rawMessage.get(bytes);
		new MiniHeader(bytes);
		instruction = Convert.ByteToInt(rawMessage.get());
		
		rawMessage.get(parameter1);
    }
}
