package com.peltadex.android.horizoncalllibrary.packets;

import com.peltadex.android.horizoncall.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A node invites the user into a conference (instruction 69), in 56 bytes: the mini header, then
 * little-endian long conversation id, long conference number, long inviting user, long number
 * dialled, float real-time data rate, 12 reserved bytes, short display name length; the display
 * name follows. The client answers OK and echoes the conversation id.
 */
public class ConferenceJoinHeader
{
	public static final int Length = 56;

	private final long conversationId;
	private final long conferenceNumber;
	private final long callerExt;
	private final long numberDialled;
	private final float dataCoefRealTime;
	private final short displayNameLength;
	private String displayName;

	public ConferenceJoinHeader(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(MiniHeader.Length);
		conversationId = buffer.getLong();
		conferenceNumber = buffer.getLong();
		callerExt = buffer.getLong();
		numberDialled = buffer.getLong();
		dataCoefRealTime = buffer.getFloat();
		buffer.position(Length - 2);
		displayNameLength = buffer.getShort();
	}

	public long getConversationId()
	{
		return conversationId;
	}

	public long getConferenceNumber()
	{
		return conferenceNumber;
	}

	public long getCallerExt()
	{
		return callerExt;
	}

	public long getNumberDialled()
	{
		return numberDialled;
	}

	public float getDataCoefRealTime()
	{
		return dataCoefRealTime;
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
		return "ConferenceJoinHeader [conversationId=" + conversationId + ", conferenceNumber=" + conferenceNumber + ", callerExt="
				+ callerExt + ", numberDialled=" + numberDialled + ", dataCoefRealTime=" + dataCoefRealTime + ", displayName="
				+ displayName + "]";
	}
}
