package com.peltadex.android.horizoncalllibrary.message;

import android.util.Base64;

import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A message waiting on a node, as the node announces it: pushed on the registration socket
 * (instruction 8: the payload follows; 10: fetch it from the sender's node) or in a push
 * notification (payload in base64). On the socket it is 56 bytes: the mini header, then
 * little-endian long header id, long message id, long sender, long recipient, long CDR token,
 * int payload length, int sender's node id, short display name length; the display name
 * follows.
 */
public class PacketHeader
{
	public static final int Length = 56;

	private byte instruction;
	private long headerId;
	private long messageId;
	private long from;
	private long recipient;
	private long cdrToken;
	private int length;
	private int nodeId;
	private short displayNameLength;
	private String displayName;
	private Calendar receivedDate = Calendar.getInstance();
	private byte[] payload;

	public PacketHeader(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		instruction = bytes[MiniHeader.Length - 1];
		buffer.position(MiniHeader.Length);
		headerId = buffer.getLong();
		messageId = buffer.getLong();
		from = buffer.getLong();
		recipient = buffer.getLong();
		cdrToken = buffer.getLong();
		length = buffer.getInt();
		nodeId = buffer.getInt();
		displayNameLength = buffer.getShort();
	}

	public PacketHeader(long recipient, long from, long headerId, long messageId, long cdrToken, int nodeId, int length, String displayName)
	{
		this.recipient = recipient;
		this.from = from;
		this.headerId = headerId;
		this.messageId = messageId;
		this.cdrToken = cdrToken;
		this.nodeId = nodeId;
		this.length = length;
		this.displayName = displayName;
	}

	/** Takes the instruction from a mini header. */
	public void setField(MiniHeader field)
	{
		instruction = field.instruction;
	}

	public byte getInstruction()
	{
		return instruction;
	}

	public long getHeaderId()
	{
		return headerId;
	}

	public long getMessageId()
	{
		return messageId;
	}

	public long getFrom()
	{
		return from;
	}

	public long getRecipient()
	{
		return recipient;
	}

	/** The node's record of the delivery; sent back when the message is fetched. */
	public long getCdrToken()
	{
		return cdrToken;
	}

	/** The conversation a message is filed under when it is not the sender's: its recipient. */
	public String getMessageKey()
	{
		return String.valueOf(recipient);
	}

	public int getLength()
	{
		return length;
	}

	public void setPayloadLength(int length)
	{
		this.length = length;
	}

	public int getNodeId()
	{
		return nodeId;
	}

	public short getDisplayNameLength()
	{
		return displayNameLength;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public Calendar getReceivedDate()
	{
		return receivedDate;
	}

	/** A database-format date ("yyyy-MM-dd HH-mm-ss"); the moment it arrived when empty or unreadable. */
	public void setReceivedDate(String date)
	{
		try
		{
			Calendar received = Calendar.getInstance();
			received.setTime(new SimpleDateFormat(DateFormatter.DatabaseFormat, Locale.US).parse(date));
			receivedDate = received;
		}
		catch (ParseException ex)
		{
			receivedDate = Calendar.getInstance();
		}
	}

	public void setPayload(String base64)
	{
		payload = Base64.decode(base64, Base64.DEFAULT);
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public String getPayloadBase64()
	{
		return payload == null ? "" : Base64.encodeToString(payload, Base64.NO_WRAP);
	}

	@Override
	public String toString()
	{
		return "PacketHeader [instruction=" + instruction + ", headerId=" + headerId + ", messageId=" + messageId + ", from=" + from
				+ ", recipient=" + recipient + ", length=" + length + ", nodeId=" + nodeId + ", displayName=" + displayName + "]";
	}
}
