package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.message.OutgoingPacket;

/**
 * Asks the node to bring a user into a conference, on their phone or their line (the
 * instruction). Entries: the inviting user, the conference number, the real-time data rate; the
 * destination is the user to bring in, whom the node then pushes a conference join to.
 */
public class ConferenceJoinRequest extends NodeRequest
{
	private static final Object LOCK = new Object();

	private final long caller;
	private final long conferenceNumber;
	private final float dataRate;
	private final long member;
	private final MessageType type;

	public ConferenceJoinRequest(long caller, long conferenceNumber, float dataRate, long member, MessageType type)
	{
		super(0, type, MessageType.Unknown.getCode());
		this.caller = caller;
		this.conferenceNumber = conferenceNumber;
		this.dataRate = dataRate;
		this.member = member;
		this.type = type;
	}

	@Override
	protected ReplyStatus processReply(SocketConnection socket, Message2 request)
	{
		return ReplyStatus.OK;
	}

	@Override
	protected Message2 buildRequest(byte[] salt, long requestId, boolean reattempt)
	{
		return new OutgoingPacket(salt, type, member, 0, (byte) 3,
				Message2.encode(String.valueOf(caller), String.valueOf(conferenceNumber), String.valueOf(dataRate)), null, false);
	}

	@Override
	protected Transport getProtocol()
	{
		return Transport.Tcp;
	}

	@Override
	protected void onResponseText(String text)
	{
	}

	@Override
	public Object getLock()
	{
		return LOCK;
	}

	@Override
	public String toString()
	{
		return "ConferenceJoinRequest [caller=" + caller + ", conferenceNumber=" + conferenceNumber + ", dataRate=" + dataRate
				+ ", member=" + member + ", type=" + type + "]";
	}
}
