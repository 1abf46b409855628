package com.peltadex.android.horizoncalllibrary.packets;

import com.peltadex.android.horizoncall.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * A node tells the sender a message was delivered (instruction 9), in 44 bytes: the mini header,
 * then little-endian long message id, long link id (the id the message was sent with), long
 * conversation it went to, long delivery time (ms since 1970), 4 reserved bytes, short display
 * name length; the display name follows.
 */
public class PushAckHeader
{
	public static final int Length = 44;

	private final long messageId;
	private final long linkId;
	private final long conversationId;
	private final long deliveredMillis;
	private final short displayNameLength;
	private String displayName;

	public PushAckHeader(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(MiniHeader.Length);
		messageId = buffer.getLong();
		linkId = buffer.getLong();
		conversationId = buffer.getLong();
		deliveredMillis = buffer.getLong();
		buffer.getInt();
		displayNameLength = buffer.getShort();
	}

	public long getMessageId()
	{
		return messageId;
	}

	/** The delivered message's link id, as the Messages table keeps it. */
	public String getMessageKey()
	{
		return String.valueOf(linkId);
	}

	public long getConversationId()
	{
		return conversationId;
	}

	public Calendar getDeliveredDate()
	{
		Calendar delivered = Calendar.getInstance();
		delivered.setTimeInMillis(deliveredMillis);
		return delivered;
	}

	public short getDisplayNameLength()
	{
		return displayNameLength;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	@Override
	public String toString()
	{
		return "PushAckHeader [messageId=" + messageId + ", linkId=" + linkId + ", conversationId=" + conversationId
				+ ", delivered=" + deliveredMillis + ", displayName=" + displayName + "]";
	}
}
