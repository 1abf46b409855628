package com.peltadex.android.horizoncalllibrary.feature;

/** A contact who joined: long user extension. */
public class NewJoinerPayload extends Payload
{
	public NewJoinerPayload(byte[] data)
	{
		super(data);
	}

	public long getUserExt()
	{
		return buffer().getLong();
	}
}
