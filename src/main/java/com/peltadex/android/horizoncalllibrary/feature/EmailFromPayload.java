package com.peltadex.android.horizoncalllibrary.feature;

/** A text segment. */
public class EmailFromPayload extends Payload
{
	public EmailFromPayload(byte[] data)
	{
		super(data);
	}
}
