package com.peltadex.android.horizoncall.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TCPSocketTest
{
	@Test
	public void availabilityTurnsNegativeAndReceiveFailsOnceTheServerCloses() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		TCPSocket socket = new TCPSocket("127.0.0.1", server.getLocalPort());
		Socket accepted = server.accept();

		assertEquals(0, socket.IsAvailable());
		accepted.getOutputStream().write(new byte[] { 1, 2, 3 });
		Thread.sleep(100);
		assertEquals(3, socket.IsAvailable());
		byte[] buffer = new byte[4];
		assertEquals(3, socket.Receive(buffer, 1, 3, 1000));
		assertEquals(3, buffer[3]);

		accepted.close();
		Thread.sleep(100);
		assertEquals(-1, socket.IsAvailable());
		try
		{
			socket.ReadByte();
			fail();
		}
		catch (EOFException expected)
		{
		}
		socket.Close();
		server.close();
		assertFalse(new TCPSocket("127.0.0.1", server.getLocalPort()).IsConnected());
	}
}
