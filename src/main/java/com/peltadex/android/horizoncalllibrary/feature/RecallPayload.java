package com.peltadex.android.horizoncalllibrary.feature;

/** The sender recalls a message: long id of the recalled message. */
public class RecallPayload extends Payload
{
	public RecallPayload(byte[] data)
	{
		super(data);
	}

	public long getMessageId()
	{
		return buffer().getLong();
	}
}
