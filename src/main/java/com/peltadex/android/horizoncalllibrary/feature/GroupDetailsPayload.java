package com.peltadex.android.horizoncalllibrary.feature;

/** A text segment. */
public class GroupDetailsPayload extends Payload
{
	public GroupDetailsPayload(byte[] data)
	{
		super(data);
	}
}
