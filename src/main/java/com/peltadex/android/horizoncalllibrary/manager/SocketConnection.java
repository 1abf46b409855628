package com.peltadex.android.horizoncalllibrary.manager;

import com.peltadex.android.horizoncall.network.TCPSocket;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A TCP connection to a node (the app's TCPSocket underneath, with its byte counters). The
 * connection is made when the object is built: to the host, else to the failover host. Reads
 * take exactly the asked number of bytes within the timeout (0 waits without limit) and throw
 * EOFException when the node closes the connection first.
 */
public class SocketConnection
{
	/** Milliseconds a node has to answer a request; route sockets wait this plus 3 s. */
	public static final int DEFAULT_TIMEOUT = 30000;
	/** Milliseconds allowed for each read of a message payload. */
	public static final int READ_TIMEOUT = 60000;

	protected TCPSocket socket;
	protected final int timeout;

	public SocketConnection(String host, int port)
	{
		this(host, null, port, DEFAULT_TIMEOUT);
	}

	public SocketConnection(String host, int port, int timeout)
	{
		this(host, null, port, timeout);
	}

	public SocketConnection(String host, String failoverHost, int port)
	{
		this(host, failoverHost, port, DEFAULT_TIMEOUT);
	}

	public SocketConnection(String host, String failoverHost, int port, int timeout)
	{
		this.timeout = timeout;
		socket = new TCPSocket(host, port);
		if (!socket.IsConnected() && failoverHost != null && !failoverHost.equals(host))
			socket = new TCPSocket(failoverHost, port);
	}

	public SocketConnection(byte[] address, int port) throws IOException
	{
		this(InetAddress.getByAddress(address).getHostAddress(), port);
	}

	/** True when the connection is up. */
	public boolean connect()
	{
		return socket.IsConnected();
	}

	/** Bytes waiting to be read, 0 when none, -1 when the connection is closed or broken. */
	public int available() throws IOException
	{
		return socket.IsAvailable();
	}

	public int read(byte[] buffer, int length, int timeout) throws IOException
	{
		return socket.Receive(buffer, length, timeout);
	}

	public int read(byte[] buffer, int offset, int length, int timeout) throws IOException
	{
		return socket.Receive(buffer, offset, length, timeout);
	}

	public int readFully(byte[] buffer, int length, int timeout) throws IOException
	{
		return socket.Receive(buffer, length, timeout);
	}

	public byte readByte() throws IOException
	{
		byte[] value = new byte[1];
		socket.Receive(value, 1, timeout);
		return value[0];
	}

	public void write(byte value) throws IOException
	{
		socket.Send(value);
	}

	public void write(byte[] data) throws IOException
	{
		socket.Send(data);
	}

	public void close()
	{
		socket.Close();
	}

	public long getBytesIn()
	{
		return socket.GetByteCountIn();
	}

	public long getBytesOut()
	{
		return socket.GetByteCountOut();
	}
}
