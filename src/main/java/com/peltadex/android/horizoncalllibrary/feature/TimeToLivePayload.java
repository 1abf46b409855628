package com.peltadex.android.horizoncalllibrary.feature;

/** Seconds the message lives once read: an int. */
public class TimeToLivePayload extends Payload
{
	public TimeToLivePayload(byte[] data)
	{
		super(data);
	}

	public int getTimeToLive()
	{
		return buffer().getInt();
	}
}
