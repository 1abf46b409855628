package com.peltadex.android.horizoncalllibrary.feature;

/** A text segment. */
public class EmailSubjectPayload extends Payload
{
	public EmailSubjectPayload(byte[] data)
	{
		super(data);
	}
}
