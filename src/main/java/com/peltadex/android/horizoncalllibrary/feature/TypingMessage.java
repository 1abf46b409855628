package com.peltadex.android.horizoncalllibrary.feature;

/** The other side is typing, or stopped. */
public class TypingMessage extends DataMessage
{
	private final TypingPayload state;

	public TypingMessage(String senderExt, TypingPayload state)
	{
		super(senderExt, MessageType.TypingOrSeen, "");
		this.state = state;
	}

	public TypingPayload getTypingState()
	{
		return state;
	}
}
