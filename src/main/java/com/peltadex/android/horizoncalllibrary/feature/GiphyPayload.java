package com.peltadex.android.horizoncalllibrary.feature;

/** A GIF: the Giphy id as text. */
public class GiphyPayload extends Payload
{
	public GiphyPayload(byte[] data)
	{
		super(data);
	}

	public String getGiphyId()
	{
		return toString();
	}
}
