package com.peltadex.android.horizoncalllibrary.feature;

/** The sender recalls a message they sent. */
public class RecallMessage extends DataMessage
{
	private final long recalledId;

	public RecallMessage(String senderExt, RecallPayload recall)
	{
		super(senderExt, MessageType.RecallMessage, "");
		recalledId = recall.getMessageId();
	}

	public long getRecalledId()
	{
		return recalledId;
	}
}
