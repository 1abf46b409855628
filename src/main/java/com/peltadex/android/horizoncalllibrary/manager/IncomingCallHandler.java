package com.peltadex.android.horizoncalllibrary.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.feature.RoutingInfo;
import com.peltadex.android.horizoncalllibrary.message.Deobfuscator;
import com.peltadex.android.horizoncalllibrary.packets.CallHeader;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.reply.UdpDetails;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The called user's side of a call (RouteWorker is the caller's). The node announces a call on
 * the registration socket or by a push; the handler answers the node, rings on the voice server
 * and takes the user's answer there.
 *
 * A call announced on the registration socket is 53 bytes, little-endian: the mini header (its
 * instruction 15 routes a message, any other is a call), long conversation id, long number
 * dialled (the caller's number), long calling user, the voice server's 4-byte IPv4 address, short
 * its TCP port; the other 13 bytes are reserved. A transfer (instruction 71) is CallHeader's 56
 * bytes followed by the caller's name (obfuscated). The node gets one status byte back: OK, or
 * Busy while a call is under way.
 *
 * On the voice server the handler sends a mini header (Ringing), long conversation id and long
 * call id (0 for a new call). The server answers a status byte: OK while the caller waits,
 * followed by the media leg (int UDP port, 4-byte IP, call index byte, caller id type byte);
 * anything else ends the call. While the phone rings the server may send Cancel (the caller gave
 * up); the user's answer goes back as OK (accept) or Busy (reject) and the connection closes.
 */
public class IncomingCallHandler
{
	private static final String TAG = IncomingCallHandler.class.getName();
	public static final int CallLength = 53;

	/** The registration socket a transfer came on, to be answered by acceptTransfer. */
	protected SocketConnection nodeConnection;
	/** The voice server while the phone rings. */
	protected volatile SocketConnection callConnection;

	/** Reads a call or message route announced on the registration socket and answers the node. */
	public ReplyStatus routeIncomingCall(SocketConnection connection, byte[] data)
	{
		if (!new MiniHeader(data).ValidateHeader())
			return ReplyStatus.Cancel;
		ByteBuffer push = ByteBuffer.wrap(data, MiniHeader.Length, CallLength - MiniHeader.Length).order(ByteOrder.LITTLE_ENDIAN);
		long conversation = push.getLong();
		long numberDialled = push.getLong();
		long caller = push.getLong();
		String server = (push.get() & 0xFF) + "." + (push.get() & 0xFF) + "." + (push.get() & 0xFF) + "." + (push.get() & 0xFF);
		short tcpPort = push.getShort();
		ReplyStatus status;
		if (data[5] == 15)
		{
			Session.addMessageRouting(caller, new RoutingInfo(caller, server, conversation, tcpPort).toString());
			status = ReplyStatus.OK;
		}
		else
			status = route(new CallHeader(data[5], server, conversation, numberDialled, tcpPort));
		reply(connection, status);
		return status;
	}

	/** Takes the call into the call state unless one is under way (as the push services do). */
	protected ReplyStatus route(CallHeader call)
	{
		if (isBusy())
			return ReplyStatus.Busy;
		try
		{
			call.decode();
			call.resolveAddress();
		}
		catch (UnknownHostException e)
		{
			Session.logError(TAG, "Voice server not found", e);
			return ReplyStatus.Error;
		}
		NumberFormatter.setRemoteNumber(call.getCallerNumber());
		NumberFormatter.setServerAddress(call.getAddress().getHostAddress());
		NumberFormatter.setLastRouting(call.getLastRouting());
		NumberFormatter.connectionId = call.getConnectionId();
		NumberFormatter.setConversationId(call.getConversationId());
		NumberFormatter.setServerNode(call.getServerNode());
		NumberFormatter.callerExtension = call.getCallerExtension();
		NumberFormatter.setPort(call.getPort());
		return ReplyStatus.OK;
	}

	protected static boolean isBusy()
	{
		TelephonyManager phone = (TelephonyManager) Session.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return Session.isCallActive() || Session.isCallStarting() || phone.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	protected static void reply(SocketConnection connection, ReplyStatus status)
	{
		try
		{
			connection.write(status.getCode());
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Unable to answer the node", e);
		}
	}

	/** Rings for the call routeIncomingCall took. */
	public ReplyStatus ring()
	{
		return awaitRinging();
	}

	/**
	 * Rings for the routed call (its server, port and conversation are the call state; a push
	 * that named no port leaves the node's).
	 */
	public ReplyStatus awaitRinging()
	{
		int port = NumberFormatter.serverPort & 0xFFFF;
		return ring(NumberFormatter.getServerAddress(), port == 0 ? nodePort() : port, NumberFormatter.connectionId, 0);
	}

	public ReplyStatus getResult()
	{
		return awaitRinging();
	}

	protected static int nodePort()
	{
		int basePort = Settings2.getInt(SettingKey.BasePort);
		return basePort == 0 ? 3010 : basePort;
	}

	protected ReplyStatus ring(String host, int serverPort, long conversation, long callId)
	{
		closeCall();
		SocketConnection connection = new SocketConnection(host, serverPort);
		if (!connection.connect())
			return ReplyStatus.NotConnected;
		try
		{
			ByteBuffer request = ByteBuffer.allocate(MiniHeader.Length + 16).order(ByteOrder.LITTLE_ENDIAN);
			request.put(new MiniHeader(InstructionsTerminal.Ringing).data);
			request.putLong(conversation).putLong(callId);
			connection.write(request.array());
			ReplyStatus status = ReplyStatus.fromCode(connection.readByte());
			if (status == ReplyStatus.OK)
			{
				byte[] leg = new byte[10];
				connection.readFully(leg, leg.length, SocketConnection.DEFAULT_TIMEOUT);
				ByteBuffer media = ByteBuffer.wrap(leg).order(ByteOrder.LITTLE_ENDIAN);
				int udpPort = media.getInt();
				byte[] udpIp = new byte[4];
				media.get(udpIp);
				NumberFormatter.update(new UdpDetails(udpPort, udpIp, media.get(), media.get(), conversation, null, false));
				callConnection = connection;
				return status;
			}
			connection.close();
			return status;
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Ringing failed", e);
			connection.close();
			return ReplyStatus.SocketError;
		}
	}

	/** Reads a transfer from the registration socket: its header and the caller's name. Null when unreadable. */
	public CallHeader readTransfer(SocketConnection connection, byte[] data)
	{
		if (!new MiniHeader(data).ValidateHeader())
			return null;
		CallHeader call = new CallHeader(data);
		try
		{
			if (call.getCallerNameLength() > 0)
			{
				byte[] name = new byte[call.getCallerNameLength()];
				connection.readFully(name, name.length, SocketConnection.DEFAULT_TIMEOUT);
				call.setCallerName(new String(new Deobfuscator().deobfuscate(name), "UTF-8"));
			}
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Transfer unreadable", e);
			return null;
		}
		nodeConnection = connection;
		return call;
	}

	/**
	 * Takes a call transferred here and rings for it. Its voice server is the one named (a node
	 * or an address), else the user's node. A transfer read from the registration socket is
	 * answered there.
	 */
	public ReplyStatus acceptTransfer(CallHeader call)
	{
		ReplyStatus status = ReplyStatus.Busy;
		if (!isBusy())
		{
			call.decode();
			String host = call.getServerNode().length() == 0 && !NodeAddresses.isValidIpv4(call.getHost())
					? NodeAddresses.getNodeHost(Settings2.getLong(SettingKey.NodeID)) : NodeAddresses.resolveHost(call.getHost());
			NumberFormatter.setRemoteNumber(call.getCallerNumber());
			NumberFormatter.setServerAddress(host);
			NumberFormatter.setServerNode(call.getServerNode());
			NumberFormatter.connectionId = call.getConnectionId();
			NumberFormatter.setConversationId(call.getConversationId());
			NumberFormatter.callId = call.getCallId();
			NumberFormatter.callerExtension = call.getCallerExtension();
			int port = call.getPort() & 0xFFFF;
			status = ring(host, port == 0 ? nodePort() : port, call.getConversationId(), call.getCallId());
		}
		if (nodeConnection != null)
			reply(nodeConnection, status);
		nodeConnection = null;
		return status;
	}

	/** Blocks while the phone rings: true when the caller gave up, false when the answer closed the connection first. */
	public boolean waitForCancel()
	{
		SocketConnection connection = callConnection;
		if (connection == null)
			return false;
		try
		{
			byte[] signal = new byte[1];
			connection.read(signal, 1, Settings2.getInt(SettingKey.RingingTimeout) * 1000 + SocketConnection.DEFAULT_TIMEOUT);
			if (ReplyStatus.fromCode(signal[0]) != ReplyStatus.Cancel)
				return false;
			closeCall();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void sendAccept() throws IOException
	{
		answer(ReplyStatus.OK, true);
	}

	/** Rejects the ringing call; nothing to do when none rings. */
	public void sendBusy() throws IOException
	{
		answer(ReplyStatus.Busy, false);
	}

	/** The answer is written off the calling thread (the call screens answer from the UI thread). */
	protected void answer(final ReplyStatus answer, boolean required) throws IOException
	{
		final SocketConnection connection = callConnection;
		callConnection = null;
		if (connection == null)
		{
			if (required)
				throw new IOException("No call is ringing");
			return;
		}
		final IOException[] failure = new IOException[1];
		Thread writer = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					connection.write(answer.getCode());
				}
				catch (IOException e)
				{
					failure[0] = e;
				}
				finally
				{
					connection.close();
				}
			}
		});
		writer.start();
		try
		{
			writer.join(SocketConnection.DEFAULT_TIMEOUT);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw failure[0];
	}

	protected void closeCall()
	{
		SocketConnection connection = callConnection;
		callConnection = null;
		if (connection != null)
			connection.close();
	}
}
