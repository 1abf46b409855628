package com.peltadex.android.horizoncalllibrary.manager;

import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A call pushed on the registration socket: the node's answer, the ringing on the voice server and the user's answer there. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallHandlerTest
{
	private ServerSocket node;
	private Socket nodeSide;
	private SocketConnection registration;

	@Before
	public void setUp() throws Exception
	{
		Session.init(RuntimeEnvironment.getApplication());
		node = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		registration = new SocketConnection("127.0.0.1", node.getLocalPort());
		nodeSide = node.accept();
		nodeSide.setSoTimeout(5000);
	}

	@After
	public void tearDown() throws Exception
	{
		Session.setCallActive(false);
		registration.close();
		node.close();
	}

	private static byte[] callPush(int voicePort)
	{
		ByteBuffer push = ByteBuffer.allocate(IncomingCallHandler.CallLength).order(ByteOrder.LITTLE_ENDIAN);
		push.put(new MiniHeader(1).data);
		push.putLong(77L).putLong(447700900123L).putLong(1234L);
		push.put(new byte[] { 127, 0, 0, 1 }).putShort((short) voicePort);
		return push.array();
	}

	@Test
	public void aPushedCallIsAcceptedRungAndAnswered() throws Exception
	{
		final ServerSocket voice = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The voice server: takes the ringing, sends the media leg, then gives the answer it got.
		Future<String> server = Executors.newSingleThreadExecutor().submit(new Callable<String>()
		{
			public String call() throws Exception
			{
				Socket socket = voice.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] ringing = new byte[MiniHeader.Length + 16];
				in.readFully(ringing);
				ByteBuffer request = ByteBuffer.wrap(ringing).order(ByteOrder.LITTLE_ENDIAN);
				OutputStream out = socket.getOutputStream();
				out.write(ReplyStatus.OK.getCode());
				out.write(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putInt(4000).put(new byte[] { 127, 0, 0, 1 })
						.put((byte) 1).put((byte) 0).array());
				int answer = in.read();
				socket.close();
				return ringing[5] + "," + request.getLong(MiniHeader.Length) + "," + (byte) answer;
			}
		});
		IncomingCallHandler handler = new IncomingCallHandler();

		assertEquals(ReplyStatus.OK, handler.routeIncomingCall(registration, callPush(voice.getLocalPort())));
		assertEquals(ReplyStatus.OK.getCode(), (byte) nodeSide.getInputStream().read());
		assertEquals("447700900123", NumberFormatter.getRemoteNumber());

		assertEquals(ReplyStatus.OK, handler.ring());
		assertEquals(4000, NumberFormatter.getUdpPort());
		assertEquals("127.0.0.1", NumberFormatter.getServerAddress());

		handler.sendAccept();
		assertEquals("4,77," + ReplyStatus.OK.getCode(), server.get(5, TimeUnit.SECONDS));
		voice.close();
	}

	@Test
	public void aCallWhileAnotherIsUnderWayIsAnsweredBusy() throws Exception
	{
		Session.setCallActive(true);

		// RegistrationTask records a missed call for Busy (4).
		assertEquals(ReplyStatus.Busy.getCode(), new IncomingCallHandler().routeIncomingCall(registration, callPush(1)).getCode());
		assertEquals(ReplyStatus.Busy.getCode(), (byte) nodeSide.getInputStream().read());
	}
}
