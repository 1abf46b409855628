package com.peltadex.android.horizoncalllibrary.feature;

/** Seconds a voicemail or advert lasts: an int. */
public class DurationPayload extends Payload
{
	public DurationPayload(byte[] data)
	{
		super(data);
	}

	public int getDuration()
	{
		return buffer().getInt();
	}
}
