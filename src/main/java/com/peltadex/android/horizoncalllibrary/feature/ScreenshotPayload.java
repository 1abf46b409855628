package com.peltadex.android.horizoncalllibrary.feature;

/** The other side took a screenshot of the conversation: one byte, 1 when taken. */
public class ScreenshotPayload extends Payload
{
	public ScreenshotPayload(byte[] data)
	{
		super(data);
	}

	public boolean isSet()
	{
		return data.length > 0 && data[0] == 1;
	}
}
