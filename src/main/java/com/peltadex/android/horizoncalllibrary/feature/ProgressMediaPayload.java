package com.peltadex.android.horizoncalllibrary.feature;

/** The media a caller plays while the call rings: its name as text. */
public class ProgressMediaPayload extends Payload
{
	public ProgressMediaPayload(byte[] data)
	{
		super(data);
	}

	public String getMediaName()
	{
		return toString();
	}
}
