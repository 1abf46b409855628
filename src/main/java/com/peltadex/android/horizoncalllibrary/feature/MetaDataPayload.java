package com.peltadex.android.horizoncalllibrary.feature;

/** A user's profile: long user id, then their status text. */
public class MetaDataPayload extends Payload
{
	public MetaDataPayload(byte[] data)
	{
		super(data);
	}

	public long getUserId()
	{
		return data.length >= 8 ? buffer().getLong() : 0;
	}

	public String getStatus()
	{
		return text(8);
	}
}
