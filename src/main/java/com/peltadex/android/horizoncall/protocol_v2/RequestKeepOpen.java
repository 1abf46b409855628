/*
 * Builds the 13-byte keep-open packet: a 12-byte mini header declaring 1 following byte, then the
 * KeepOpen instruction byte. No body is added and no signature is made.
 */
package com.peltadex.android.horizoncall.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestKeepOpen 
{
	protected static final short DataSize = 1;
	
	public byte[] data = null;

	public RequestKeepOpen()
	{
		
		MiniHeader_v2 miniHeader = new MiniHeader_v2(DataSize);
		
		data = new byte[miniHeader.data.length + 1];

    	ByteBuffer buffer = ByteBuffer.wrap( data );
    	buffer.order(ByteOrder.LITTLE_ENDIAN);

    	buffer.put(miniHeader.data);
    	
    	buffer.put(InstructionsRouter_v2.KeepOpen);
	}
	
}
