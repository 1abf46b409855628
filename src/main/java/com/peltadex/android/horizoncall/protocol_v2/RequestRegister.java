/*
 * Builds a signed register or register-refresh packet through Header_v2, with the user extension
 * sent in the destination field. With no optional data, the result is the 87-byte header packet
 * copied into this object's own array.
 */
package com.peltadex.android.horizoncall.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestRegister 
{
	public byte[] data = null;

	public RequestRegister(byte[] R, long userext, boolean refresh)
	{
		
		Header_v2 header;
		
		if ( refresh ) 
		{
			header = new Header_v2(R, InstructionsRouter_v2.RegisterRefresh, userext);
		} 
		else 
		{
			header = new Header_v2(R, InstructionsRouter_v2.Register, userext);
		}
		
		data = new byte[header.data.length];

    	ByteBuffer buffer = ByteBuffer.wrap( data );
    	buffer.order(ByteOrder.LITTLE_ENDIAN);

    	// Fills the new array completely, because it was sized to header.data.length.
    	buffer.put(header.data);
	}
}
