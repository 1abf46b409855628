/*
 * Holds a plain text segment: HandleBytes decodes the whole payload to value, which toString
 * returns.
 */
package com.peltadex.android.horizoncall.datamessaging;

public class DataMessageSegmentText extends DataMessageSegment{

	protected String value;
	
	public DataMessageSegmentText(byte[] data) {
		super((byte) 0, data);
	}

	@Override
	protected void HandleBytes(byte[] bytes){
		// Decodes with the platform default charset.
		value = new String(bytes);
	}
	
	@Override
	public String toString(){
		return value;
	}
}
