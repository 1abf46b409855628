package com.peltadex.android.horizoncalllibrary.feature;

/** A text segment. */
public class FileNamePayload extends Payload
{
	public FileNamePayload(byte[] data)
	{
		super(data);
	}
}
