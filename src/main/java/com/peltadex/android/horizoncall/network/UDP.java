package com.peltadex.android.horizoncall.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The call's audio leg to the server's UDP relay. Datagrams: Speex packets (under 229 bytes, under
 * 9 bytes is DTX), the optional 2-byte multiplex header, and 229-byte meta packets whose first
 * byte is a MetaCommand value. Receiving waits at most the given timeout and gives null when
 * nothing came. Send errors are dropped, as a lost datagram would be.
 */
public class UDP
{
	public static final int MetaPacketLength = 229;

	protected DatagramSocket socket;
	protected InetAddress address;
	protected int port;

	/**
	 * With connect set, only datagrams from the relay's address and port are received.
	 */
	public UDP(String ip, int port, int timeout, boolean connect) throws UnknownHostException, SocketException
	{
		this.address = InetAddress.getByName(ip);
		this.port = port;
		socket = new DatagramSocket();
		socket.setSoTimeout(timeout);
		if (connect)
			socket.connect(address, port);
	}

	public void SendPacket(byte[] data, int length)
	{
		try
		{
			socket.send(new DatagramPacket(data, length, address, port));
		}
		catch (IOException ex)
		{
			// Lost like any datagram
		}
	}

	public void SendMetaPacket(int command)
	{
		byte[] meta = new byte[MetaPacketLength];
		meta[0] = (byte) command;
		SendPacket(meta, meta.length);
	}

	/**
	 * Each packet gets a buffer of its own, since callers queue the packets' arrays.
	 */
	public DatagramPacket RecievePacket(int maxLength)
	{
		DatagramPacket packet = new DatagramPacket(new byte[maxLength], maxLength);
		try
		{
			socket.receive(packet);
			return packet;
		}
		catch (SocketTimeoutException ex)
		{
			return null;
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	public void Close()
	{
		socket.close();
	}
}
