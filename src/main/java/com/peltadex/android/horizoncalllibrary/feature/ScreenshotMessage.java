package com.peltadex.android.horizoncalllibrary.feature;

/** The other side took a screenshot of the conversation. */
public class ScreenshotMessage extends DataMessage
{
	private final ScreenshotPayload state;

	public ScreenshotMessage(String senderExt, ScreenshotPayload state)
	{
		super(senderExt, MessageType.Screenshot, "");
		this.state = state;
	}

	public ScreenshotPayload getState()
	{
		return state;
	}
}
