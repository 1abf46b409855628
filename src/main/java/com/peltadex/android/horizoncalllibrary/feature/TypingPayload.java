package com.peltadex.android.horizoncalllibrary.feature;

/** Typing or seen: one byte, 1 while the other side types. */
public class TypingPayload extends Payload
{
	public TypingPayload(byte[] data)
	{
		super(data);
	}

	public boolean isTyping()
	{
		return data.length > 0 && data[0] == 1;
	}
}
