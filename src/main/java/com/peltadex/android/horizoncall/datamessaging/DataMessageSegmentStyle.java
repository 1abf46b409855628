/*
 * Parses a segment whose payload starts with a 4-byte little-endian integer, which is kept in
 * type, followed by the remaining style bytes.
 */
package com.peltadex.android.horizoncall.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentStyle extends DataMessageSegment{

	protected String value;
	protected int type;
	
	public DataMessageSegmentStyle(byte[] data) {
		super((byte) 13, data);
	}
	
	@Override
	protected void HandleBytes(byte[] bytes){
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Example: with size 10 the array takes 6 bytes; bb.get throws BufferUnderflowException if
		// fewer than that remain after the integer.
		byte styleBytes[] = new byte[size-4];				//remaining bytes after the 4-byte style type
		type = bb.getInt();
		bb.get(styleBytes);
	}
	
	public String toString(){
		return value;
	}
	
}
