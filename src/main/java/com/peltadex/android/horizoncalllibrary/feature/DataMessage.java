package com.peltadex.android.horizoncalllibrary.feature;

/**
 * A received message as its segments make it (the library's form of the app's DataMessage): who
 * sent it, what kind it is, the text to show, and the file or subject it refers to.
 */
public abstract class DataMessage
{
	protected final String senderExt;
	protected final MessageType type;
	protected String from;
	protected String text;
	protected String filePath = "";
	protected String reference = "";
	protected int timeToLive;

	protected DataMessage(String senderExt, MessageType type, String text)
	{
		this.senderExt = senderExt;
		this.type = type;
		this.text = text == null ? "" : text;
	}

	/** The sender a From segment names, for a message relayed by a group. */
	public void setFrom(String from)
	{
		this.from = from;
	}

	/** The From segment's sender, else the extension the message came from. */
	public String getSender()
	{
		return from != null ? from : senderExt;
	}

	public byte getType()
	{
		return type.getCode();
	}

	public String getDisplayText()
	{
		return text;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/** What the stored message refers to: its file, subject or media id. */
	public String getReference()
	{
		return reference;
	}

	/** A status text the message brings for its conversation; null when it brings none. */
	public String getStatus()
	{
		return null;
	}

	public void setTimeToLive(int seconds)
	{
		timeToLive = seconds;
	}

	public int getExpiration()
	{
		return timeToLive;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
