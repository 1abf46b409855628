package com.peltadex.android.horizoncalllibrary.manager;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.packets.CallHeader;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.reply.UdpDetails;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The call the node routes to this phone. Its routing goes into the current call
 * (NumberFormatter); the node is told Ringing (the mini header and the conversation id) and
 * answers with a status, which is the call's result. Then this side sends OK (accepted) or
 * Busy, or the node sends Cancel when the caller hangs up first. A call from the registration
 * socket is taken up there; a pushed one on a connection to the server the push named.
 */
public class IncomingCall
{
	private static final String TAG = IncomingCall.class.getName();

	/**
	 * A new call on the registration socket: the transfer header (CallHeader) without the
	 * transferring user and the call role, so 53 bytes; the caller's name follows.
	 */
	public static final int HeaderLength = 53;

	protected SocketConnection socket;
	protected ReplyStatus result = ReplyStatus.None;

	protected static String readName(SocketConnection connection, short length) throws IOException
	{
		if (length <= 0)
			return "";
		byte[] name = new byte[length];
		connection.readFully(name, length, SocketConnection.DEFAULT_TIMEOUT);
		return new String(name, "UTF-8");
	}

	/** The node's host, where the media of a call from the registration socket go. */
	protected static String nodeHost()
	{
		return NodeAddresses.resolveHost(NodeAddresses.getNodeHost(Settings2.getLong(SettingKey.NodeID)));
	}

	public ReplyStatus routeIncomingCall(SocketConnection connection, byte[] header)
	{
		try
		{
			ByteBuffer fields = ByteBuffer.wrap(header, MiniHeader.Length, HeaderLength - MiniHeader.Length).order(ByteOrder.LITTLE_ENDIAN);
			long conversationId = fields.getLong();
			long callId = fields.getLong();
			long callerId = fields.getLong();
			short tcpPort = fields.getShort();
			int udpPort = fields.getShort() & 0xFFFF;
			byte callIndex = fields.get();
			byte callerIdType = fields.get();
			byte quality = fields.get();
			long numberDialled = fields.getLong();
			NumberFormatter.callerName = readName(connection, fields.getShort());
			NumberFormatter.conversationId = conversationId;
			NumberFormatter.setCallId(callId);
			NumberFormatter.setRemoteNumber(callerId);
			NumberFormatter.callQuality = quality;
			NumberFormatter.setNumberDialled(numberDialled);
			NumberFormatter.setPort(tcpPort);
			NumberFormatter.update(new UdpDetails(udpPort, nodeHost(), callIndex, callerIdType, conversationId, null, true));
			socket = connection;
			return ReplyStatus.OK;
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Unreadable incoming call", e);
			return ReplyStatus.Error;
		}
	}

	/** Tells the node the phone rings; its answer is the call's result. */
	public ReplyStatus ring()
	{
		try
		{
			ByteBuffer request = ByteBuffer.allocate(MiniHeader.Length + 8).order(ByteOrder.LITTLE_ENDIAN);
			request.put(new MiniHeader(InstructionsTerminal.Ringing).data);
			request.putLong(NumberFormatter.conversationId);
			socket.write(request.array());
			result = ReplyStatus.fromCode(socket.readByte());
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Ringing failed", e);
			result = ReplyStatus.Error;
		}
		return result;
	}

	/** A pushed call: rings on a connection to the server the push named (its TCP port, else the nodes' port). */
	public ReplyStatus awaitRinging()
	{
		int port = NumberFormatter.serverPort != 0 ? NumberFormatter.serverPort & 0xFFFF : Settings2.getInt(SettingKey.BasePort);
		socket = new SocketConnection(NumberFormatter.getUdpHost(), port);
		return ring();
	}

	/** A transfer on the registration socket: its header, and the caller's name after it; null when unreadable. */
	public CallHeader readTransfer(SocketConnection connection, byte[] header)
	{
		try
		{
			CallHeader call = new CallHeader(header);
			call.setCallerName(readName(connection, call.getCallerNameLength()));
			socket = connection;
			return call;
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Unreadable transfer", e);
			return null;
		}
	}

	/** Takes a transferred call: its routing into the current call, then OK to the node (connecting first for a pushed one). */
	public ReplyStatus acceptTransfer(CallHeader call)
	{
		String host = call.getAddress() != null ? call.getAddress().getHostAddress() : NodeAddresses.resolveHost(call.getFqdn());
		NumberFormatter.conversationId = call.getConversationId();
		NumberFormatter.setCallId(call.getCallId());
		NumberFormatter.setRemoteNumber(call.getCallerNumber());
		NumberFormatter.callQuality = call.getQuality();
		NumberFormatter.update(new UdpDetails(call.getUdpPort() & 0xFFFF, host, call.getCallIndex(), call.getCallerIdType(),
				call.getConversationId(), null, true));
		try
		{
			if (socket == null)
				socket = new SocketConnection(host, call.getPort() & 0xFFFF);
			socket.write(ReplyStatus.OK.getCode());
			result = ReplyStatus.OK;
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Transfer not taken up", e);
			result = ReplyStatus.Error;
		}
		return result;
	}

	public void sendAccept() throws IOException
	{
		socket.write(ReplyStatus.OK.getCode());
	}

	public void sendBusy() throws IOException
	{
		socket.write(ReplyStatus.Busy.getCode());
		socket.close();
	}

	/** Waits for the node to say the caller hung up: false when the exchange ends otherwise (taken, closed, timed out). */
	public boolean waitForCancel()
	{
		try
		{
			return socket != null && socket.readByte() == ReplyStatus.Cancel.getCode();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public ReplyStatus getResult()
	{
		return result;
	}
}
