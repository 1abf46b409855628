package com.peltadex.android.horizoncalllibrary.feature;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * The data of one message segment, read as its kind needs (as the app's DataMessageSegment*):
 * text segments are UTF-8, numbers little-endian.
 */
public class Payload
{
	protected static final Charset UTF8 = Charset.forName("UTF-8");

	protected final byte[] data;

	public Payload(byte[] data)
	{
		this.data = data;
	}

	protected ByteBuffer buffer()
	{
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The text after the first offset bytes. */
	protected String text(int offset)
	{
		return data.length > offset ? new String(data, offset, data.length - offset, UTF8) : "";
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public String toString()
	{
		return text(0);
	}
}
