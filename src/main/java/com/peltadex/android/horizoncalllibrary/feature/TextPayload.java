package com.peltadex.android.horizoncalllibrary.feature;

/** A text segment. */
public class TextPayload extends Payload
{
	public TextPayload(byte[] data)
	{
		super(data);
	}
}
