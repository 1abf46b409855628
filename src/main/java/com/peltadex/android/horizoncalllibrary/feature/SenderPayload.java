package com.peltadex.android.horizoncalllibrary.feature;

/** A text segment. */
public class SenderPayload extends Payload
{
	public SenderPayload(byte[] data)
	{
		super(data);
	}
}
