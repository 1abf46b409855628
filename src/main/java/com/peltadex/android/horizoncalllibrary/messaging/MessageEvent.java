package com.peltadex.android.horizoncalllibrary.messaging;

/** A change to a conversation group: the action (2 adds members, as a group management segment's) and its flags. */
public class MessageEvent
{
	private final byte action;
	private final byte flags;

	public MessageEvent(byte action, byte flags)
	{
		this.action = action;
		this.flags = flags;
	}
}
