package com.peltadex.android.horizoncalllibrary.message;

/** One segment of a message packet: its type (a MessageType segment code) and its data. */
public class MessageSegment
{
	protected final byte type;
	protected byte[] data;

	public MessageSegment(byte type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	public byte getType()
	{
		return type;
	}

	public int getLength()
	{
		return data.length;
	}

	public byte[] getData()
	{
		return data;
	}

	/** "type:length", for logs. */
	public String getSummary()
	{
		return type + ":" + data.length;
	}
}
