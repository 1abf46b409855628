/*
 * Stand-in for the app's server: one call between two users and its UDP relay port, which
 * passes each datagram from one leg to the other (the app's UDP class: Speex, DTX and 229-byte
 * meta packets, the 2-byte multiplex header first). A ring nobody answers ends after the server's ring time.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.network.UDP;
import com.peltadex.android.horizoncall.protocol.CidType;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.MetaCommand;
import com.peltadex.android.horizoncall.protocol.MiniHeader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Call implements Runnable
{
	static final int Caller = 0;
	static final int Callee = 1;
	static final int MetaPacketLength = UDP.MetaPacketLength;
	static final int IdleTimeout = 30000;
	static int nextConversationId = 0;

	final StubServer server;
	final Account caller;
	final Account callee;
	final byte quality;
	final long session;
	final byte conversationId;
	final DatagramSocket relay;
	final SocketAddress[] legs = new SocketAddress[2];
	volatile boolean answered = false;
	volatile boolean ended = false;
	volatile boolean refused = false;

	Call(StubServer server, Account caller, Account callee, byte quality) throws SocketException
	{
		this.server = server;
		this.caller = caller;
		this.callee = callee;
		this.quality = quality;
		session = server.RandomLong();
		synchronized (Call.class)
		{
			conversationId = (byte) nextConversationId;
			nextConversationId = (nextConversationId + 1) % 0x7F;
		}
		relay = Bind(server);
	}

	/**
	 * The first free UDP port from udpBasePort up.
	 */
	static DatagramSocket Bind(StubServer server) throws SocketException
	{
		for (int port = server.udpBasePort; ; port++)
		{
			try
			{
				return new DatagramSocket(new InetSocketAddress(server.host, port));
			}
			catch (SocketException ex)
			{
				if (port > server.udpBasePort + 1000)
					throw ex;
			}
		}
	}

	/**
	 * The incoming call pushed to the callee, as ServerHub.ServerRouting reads it (34 bytes).
	 */
	byte[] Push()
	{
		ByteBuffer push = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
		push.put(new MiniHeader(InstructionsTerminal.ClientRouting).data);
		// The caller id shown is the caller's number, its only DID
		push.putLong(caller.ext);
		push.putLong(session);
		push.putInt(relay.getLocalPort());
		InetAddress address = relay.getLocalAddress();
		push.put(address.isAnyLocalAddress() ? new byte[4] : address.getAddress());
		push.put(CidType.Phone);
		push.put(quality);
		push.put(conversationId);
		return push.array();
	}

	/**
	 * Relays until a Stop meta packet has passed, the call is ended, or no datagram came for a
	 * while (before the answer: the ring time). The callee's first datagram answers the call.
	 */
	public void run()
	{
		byte[] buffer = new byte[2048];
		long lastPacket = System.currentTimeMillis();
		try
		{
			relay.setSoTimeout(1000);
			while (!ended)
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try
				{
					relay.receive(packet);
				}
				catch (SocketTimeoutException ex)
				{
					if (System.currentTimeMillis() - lastPacket > (answered ? IdleTimeout : server.ringTimeout * 1000L))
						break;
					continue;
				}
				lastPacket = System.currentTimeMillis();
				SocketAddress from = packet.getSocketAddress();
				int length = packet.getLength();
				int leg;
				if (from.equals(legs[Caller]))
					leg = Caller;
				else if (from.equals(legs[Callee]))
					leg = Callee;
				else if (length == 2 && buffer[0] == conversationId && (buffer[1] == Caller || buffer[1] == Callee) && legs[buffer[1]] == null)
				{
					// The multiplex header names the leg
					legs[buffer[1]] = from;
					answered |= buffer[1] == Callee;
					continue;
				}
				else if (legs[Callee] == null)
					// The caller learns the port only once the call is answered
					leg = Callee;
				else if (legs[Caller] == null)
					leg = Caller;
				else
					continue;
				legs[leg] = from;
				answered |= leg == Callee;
				SocketAddress to = legs[1 - leg];
				if (to != null)
					relay.send(new DatagramPacket(buffer, length, to));
				if (length == MetaPacketLength && buffer[0] == (byte) MetaCommand.Stop)
					break;
			}
		}
		catch (IOException ex)
		{
			server.Log("Relay failed: " + ex);
		}
		finally
		{
			End();
		}
	}

	void End()
	{
		ended = true;
		relay.close();
		synchronized (server)
		{
			if (caller.call == this)
				caller.call = null;
			if (callee.call == this)
				callee.call = null;
		}
	}
}
