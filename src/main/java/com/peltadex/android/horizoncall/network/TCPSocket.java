package com.peltadex.android.horizoncall.network;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TCP connection to one of the servers with byte counters. A failed connect leaves it
 * unconnected rather than throwing; sends on it then throw. Receive reads exactly the asked
 * number of bytes, waiting up to the timeout for each read (0 waits without limit), and throws
 * EOFException when the server closes the connection first.
 */
public class TCPSocket
{
	public static int ConnectionTimeout = 15000;
	/**
	 * The keep-alive byte; the server does not answer it. A server ping comes the other way as a
	 * mini header with 0x3C followed by 0x12, which the client echoes.
	 */
	public static final byte PingByte = 0x00;

	protected Socket socket;
	protected PushbackInputStream in;
	protected OutputStream out;
	protected long byteCountIn = 0;
	protected long byteCountOut = 0;

	public TCPSocket(String host, int port)
	{
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), ConnectionTimeout);
			socket.setTcpNoDelay(true);
			in = new PushbackInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}
		catch (IOException ex)
		{
			Close();
		}
	}

	public boolean IsConnected()
	{
		return in != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Bytes waiting to be read, 0 when none, -1 when the connection is closed or broken.
	 */
	public int IsAvailable() throws IOException
	{
		if (!IsConnected())
			return -1;
		if (in.available() > 0)
			return in.available();
		try
		{
			socket.setSoTimeout(1);
			int next = in.read();
			if (next < 0)
				return -1;
			in.unread(next);
			return in.available();
		}
		catch (SocketTimeoutException ex)
		{
			return 0;
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	public int Receive(byte[] buffer, int length, int timeout) throws IOException
	{
		return Receive(buffer, 0, length, timeout);
	}

	public int Receive(byte[] buffer, int offset, int length, int timeout) throws IOException
	{
		if (!IsConnected())
			throw new IOException("Not connected");
		socket.setSoTimeout(timeout);
		int received = 0;
		while (received < length)
		{
			int read = in.read(buffer, offset + received, length - received);
			if (read < 0)
				throw new EOFException("Connection closed by the server");
			received += read;
		}
		byteCountIn += received;
		return received;
	}

	public byte ReadByte() throws IOException
	{
		byte[] value = new byte[1];
		Receive(value, 1, ConnectionTimeout);
		return value[0];
	}

	public void Send(byte value) throws IOException
	{
		Send(new byte[] { value });
	}

	public void Send(byte[] data) throws IOException
	{
		if (!IsConnected())
			throw new IOException("Not connected");
		out.write(data);
		out.flush();
		byteCountOut += data.length;
	}

	public void SendPingByte() throws IOException
	{
		Send(PingByte);
	}

	public void Close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException ex)
		{
			// Already closed
		}
	}

	public long GetByteCountIn()
	{
		return byteCountIn;
	}

	public long GetByteCountOut()
	{
		return byteCountOut;
	}
}
