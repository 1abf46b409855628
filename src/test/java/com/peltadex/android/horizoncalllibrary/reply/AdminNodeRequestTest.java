package com.peltadex.android.horizoncalllibrary.reply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncall.protocol.LibSec;
import com.peltadex.android.horizoncall.protocol_v2.MiniHeader_v2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.RequestType;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A node on loopback: salt header, signed v2 request with entries, status byte, one reply block with an entry. */
@RunWith(RobolectricTestRunner.class)
public class AdminNodeRequestTest
{
	private ServerSocket node;

	@Before
	public void setUp() throws Exception
	{
		Session.context = RuntimeEnvironment.getApplication();
		node = new ServerSocket(0);
		Settings2.setInt(SettingKey.BasePort, node.getLocalPort());
		Settings2.set(SettingKey.NodeID, 7L);
		Settings2.set(SettingKey.UserExt, 4471234L);
		Settings2.set(SettingKey.TerminalID, "TERMINAL01");
		NodeAddresses.setHostOverrides("node7" + NodeAddresses.domainSuffix + ":127.0.0.1");
	}

	@Test
	public void signedRequestGoesOutAndTheReplysEntriesComeBack() throws Exception
	{
		Settings2.set(SettingKey.TerminalPin1, 11L);
		Settings2.set(SettingKey.TerminalPin2, 22L);
		Settings2.set(SettingKey.TerminalPin3, 33L);
		Settings2.set(SettingKey.UserPIN, 1234L);
		final byte[] salt = { 5, 6, 7, 8 };

		Future<byte[]> served = Executors.newSingleThreadExecutor().submit(new Callable<byte[]>()
		{
			public byte[] call() throws Exception
			{
				Socket socket = node.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).put(salt).array());
				byte[] mini = new byte[MiniHeader_v2.Length];
				in.readFully(mini);
				byte[] request = Arrays.copyOf(mini, MiniHeader_v2.Length + ByteBuffer.wrap(mini).order(ByteOrder.LITTLE_ENDIAN).getShort(10));
				in.readFully(request, MiniHeader_v2.Length, request.length - MiniHeader_v2.Length);
				out.write(new byte[] { ReplyStatus.OK.getCode(), 7, 0, 0, 0, 0, 0, 1, 1, 5, 0, 'V', 'a', 'l', 'i', 'd' });
				assertEquals(ReplyStatus.CloseSocket.getCode(), in.readByte());
				socket.close();
				return request;
			}
		});

		AdminNodeRequest request = new AdminNodeRequest(RequestType.VerifyPin, "4471234", "1234");
		assertEquals(ReplyStatus.OK, request.send());
		assertEquals(Arrays.asList("Valid"), request.getResult().getMessages());

		byte[] sent = served.get();
		ByteBuffer bytes = ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(MessageType.Admin.getCode(), bytes.getInt(12));
		assertEquals("TERMINAL01", new String(sent, 16, 10));
		assertEquals(4471234L, bytes.getLong(34));
		assertEquals(3, sent[66]);
		assertEquals("VerifyPin", new String(sent, 70, bytes.getShort(68)));
		byte[] signed = Arrays.copyOf(sent, sent.length - 20);
		assertArrayEquals(LibSec.CreateSignature_v2(signed, salt, 11, 22, 33, 1234), Arrays.copyOfRange(sent, sent.length - 20, sent.length));
		node.close();
	}

	/** A reply whose text has commas in it (not a reserve reply's fields) still gives its entries. */
	@Test
	public void aReplyTextWithCommasStillGivesTheReplysEntries() throws Exception
	{
		Executors.newSingleThreadExecutor().submit(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				Socket socket = node.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).put(new byte[] { 5, 6, 7, 8 }).array());
				byte[] mini = new byte[MiniHeader_v2.Length];
				in.readFully(mini);
				in.readFully(new byte[ByteBuffer.wrap(mini).order(ByteOrder.LITTLE_ENDIAN).getShort(10)]);
				out.write(new byte[] { ReplyStatus.OK.getCode(), 14, 0, 0, 0, 7, 0, 1, 1, 'P', 'I', 'N', ',', ' ', 'o', 'k', 5, 0, 'V', 'a', 'l', 'i', 'd' });
				in.readByte();
				socket.close();
				return null;
			}
		});

		AdminNodeRequest request = new AdminNodeRequest(RequestType.VerifyPin, "4471234", "1234");
		assertEquals(ReplyStatus.OK, request.send());
		assertEquals(Arrays.asList("Valid"), request.getResult().getMessages());
		node.close();
	}
}
