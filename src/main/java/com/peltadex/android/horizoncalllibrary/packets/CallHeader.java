package com.peltadex.android.horizoncalllibrary.packets;

import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A call the node routes to this user: a new call (from a push: the instruction, the voice
 * server, the conversation, the number dialled, the server's TCP port) or a transfer (from a
 * push, or on the registration socket, instruction 71). On the socket a transfer is 56 bytes:
 * the mini header, then little-endian long conversation id, long call id, long caller id, long
 * transferring user, short TCP port, short UDP port, bytes call index, caller id type, quality
 * and call role, long number dialled, short caller name length; the caller's name follows.
 * The voice server is named by its node (host plus the nodes' domain) or by its IP address.
 */
public class CallHeader
{
	public static final int Length = 56;

	private byte instruction;
	private String server = "";
	private String serverNode = "";
	private String host = "";
	private InetAddress address;
	private short tcpPort;
	private short udpPort;
	private byte callIndex;
	private byte callerIdType;
	private byte quality;
	private byte callRole;
	private long conversationId;
	private long callId;
	private long callerId;
	private long callerExtension;
	private long numberDialled;
	private short callerNameLength;
	private String callerName = "";

	/** A new call pushed to this user. */
	public CallHeader(byte instruction, String server, long conversationId, long numberDialled, short tcpPort)
	{
		this.instruction = instruction;
		this.server = server;
		this.conversationId = conversationId;
		this.numberDialled = numberDialled;
		this.callerId = numberDialled;
		this.callerExtension = numberDialled;
		this.tcpPort = tcpPort;
	}

	/** A call transferred to this user. */
	public CallHeader(byte instruction, long transferringUser, String server, short tcpPort, short udpPort, byte callIndex,
			long conversationId, byte callerIdType, long callerId, byte quality, long numberDialled, byte callRole)
	{
		this(instruction, server, conversationId, numberDialled, tcpPort);
		this.callerExtension = transferringUser;
		this.udpPort = udpPort;
		this.callIndex = callIndex;
		this.callerIdType = callerIdType;
		this.callerId = callerId;
		this.quality = quality;
		this.callRole = callRole;
	}

	/** A transfer as the registration socket brings it. */
	public CallHeader(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		instruction = bytes[MiniHeader.Length - 1];
		buffer.position(MiniHeader.Length);
		conversationId = buffer.getLong();
		callId = buffer.getLong();
		callerId = buffer.getLong();
		callerExtension = buffer.getLong();
		tcpPort = buffer.getShort();
		udpPort = buffer.getShort();
		callIndex = buffer.get();
		callerIdType = buffer.get();
		quality = buffer.get();
		callRole = buffer.get();
		numberDialled = buffer.getLong();
		callerNameLength = buffer.getShort();
	}

	/** Splits the voice server into its node and host: a node name gets the nodes' domain, an IP address is the host. */
	public void decode()
	{
		if (NodeAddresses.isValidIpv4(server))
		{
			host = server;
		}
		else
		{
			serverNode = server;
			host = server + NodeAddresses.domainSuffix;
		}
	}

	public void resolveAddress() throws UnknownHostException
	{
		address = InetAddress.getByName(NodeAddresses.resolveHost(host));
	}

	public byte getInstruction()
	{
		return instruction;
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getServerNode()
	{
		return serverNode;
	}

	public String getHost()
	{
		return host;
	}

	public short getPort()
	{
		return tcpPort;
	}

	public short getUdpPort()
	{
		return udpPort;
	}

	public byte getCallIndex()
	{
		return callIndex;
	}

	public byte getCallerIdType()
	{
		return callerIdType;
	}

	public byte getQuality()
	{
		return quality;
	}

	public byte getCallRole()
	{
		return callRole;
	}

	public long getConversationId()
	{
		return conversationId;
	}

	/** The call's connection on the voice server: its conversation. */
	public long getConnectionId()
	{
		return conversationId;
	}

	/** How the node routed the call: the push's instruction. */
	public long getLastRouting()
	{
		return instruction;
	}

	public long getCallId()
	{
		return callId;
	}

	public long getCallerNumber()
	{
		return callerId;
	}

	/** The user the call comes from: the caller, or the user transferring it. */
	public long getCallerExtension()
	{
		return callerExtension;
	}

	public long getNumberDialled()
	{
		return numberDialled;
	}

	public short getCallerNameLength()
	{
		return callerNameLength;
	}

	public String getCallerName()
	{
		return callerName;
	}

	public void setCallerName(String callerName)
	{
		this.callerName = callerName;
	}
}
