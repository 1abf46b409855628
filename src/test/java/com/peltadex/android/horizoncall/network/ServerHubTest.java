package com.peltadex.android.horizoncall.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.messaging.DbMessageWithReply;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncall.protocol.RequestClientRegister;
import com.peltadex.android.horizoncall.protocol.UserStatus;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each request against a one-shot loopback server that checks what it got and answers in the
 * documented wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerHubTest
{
	static final byte[] Session8 = { 1, 2, 3, 4, 5, 6, 7, 8 };
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	ServerSocket[] ports = new ServerSocket[3];
	ServerHub hub;

	@Before
	public void setUp() throws Exception
	{
		for (int base = 42000; ports[2] == null; base += 3)
		{
			try
			{
				for (int i = 0; i < 3; i++)
					ports[i] = new ServerSocket(base + i);
			}
			catch (java.io.IOException busy)
			{
				for (ServerSocket port : ports)
					if (port != null)
						port.close();
				ports = new ServerSocket[3];
			}
		}
		hub = new ServerHub("127.0.0.1", ports[0].getLocalPort());
		Preferences.setLong(Preference.UserExt, 4477001L);
		Preferences.setLong(Preference.TerminalPin1, 11);
		Preferences.setLong(Preference.TerminalPin2, 22);
		Preferences.setLong(Preference.TerminalPin3, 33);
		Preferences.setLong(Preference.UserPIN, 99);
	}

	@After
	public void tearDown() throws Exception
	{
		executor.shutdownNow();
		for (ServerSocket port : ports)
			port.close();
	}

	static byte[] Signature(byte[] msg, int length, byte[] R) throws Exception
	{
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(msg, 0, length);
		sha.update(R);
		sha.update(ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putLong(11).putLong(22).putLong(33).putLong(99).array());
		return sha.digest();
	}

	/** Accepts one connection, reads length bytes, answers reply, gives back the request. */
	Future<byte[]> Serve(final int port, final int length, final byte[] reply)
	{
		return executor.submit(new Callable<byte[]>()
		{
			public byte[] call() throws Exception
			{
				Socket socket = ports[port].accept();
				byte[] request = new byte[length];
				new DataInputStream(socket.getInputStream()).readFully(request);
				socket.getOutputStream().write(reply);
				if (reply.length > 0 && reply[0] == (byte) 200 && port == 2)
					socket.getInputStream().read();
				socket.close();
				return request;
			}
		});
	}

	@Test
	public void registerRequestIsSignedWithTheSessionAndPins() throws Exception
	{
		byte[] data = new RequestClientRegister(Session8, 4477001L, "TERMINAL01", 42L, true, (byte) 10, (byte) 20).data;

		assertEquals(63, data.length);
		assertEquals(0x40, data[5]);
		assertEquals(4477001L, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong(6));
		assertArrayEquals(Session8, Arrays.copyOfRange(data, 32, 40));
		assertArrayEquals(new byte[] { 1, 10, 20 }, Arrays.copyOfRange(data, 40, 43));
		assertArrayEquals(Signature(data, 43, Session8), Arrays.copyOfRange(data, 43, 63));
	}

	@Test
	public void loginThenSyncFillsTheCountersCreditAndGenericSettings() throws Exception
	{
		byte[] options = "Prepaid=1;SMS=1;Permissions=8".getBytes();
		ByteBuffer record = ByteBuffer.allocate(69 + options.length).order(ByteOrder.LITTLE_ENDIAN);
		record.put((byte) 1).putLong(4477001L).putDouble(12.5).putInt(0).putInt(0);
		record.putFloat(0.01f).putFloat(0).putFloat(0.5f).putFloat(0.2f).putFloat(0.1f).putFloat(0.3f);
		record.put((byte) 0).put((byte) 0).putLong(0).putShort((short) options.length).put(Session8).put(options);
		Future<byte[]> login = Serve(1, 64, record.array());

		assertEquals(UserStatus.Active, hub.GetUserInfoMobileGeneric(4477001L, "TERMINAL01", 42L));
		byte[] loginRequest = login.get();
		assertEquals(12 + 0x40, loginRequest[5]);
		assertArrayEquals(Signature(loginRequest, 44, Arrays.copyOfRange(loginRequest, 36, 44)), Arrays.copyOfRange(loginRequest, 44, 64));
		assertTrue(ServerHub.userInfo.SupportsSMS());
		assertTrue(ServerHub.userInfo.HasDataSegmentPermission(3));

		byte[] generic = "CallQuality1=4;DIDs=4477009,4477001;lowCoef=1.5".getBytes();
		ByteBuffer news = ByteBuffer.allocate(19 + generic.length).order(ByteOrder.LITTLE_ENDIAN);
		news.put((byte) 200).putInt(1050).put((byte) 2).put((byte) 0).putLong(635000000000000000L).put((byte) 3).put((byte) 1);
		news.putShort((short) generic.length).put(generic);
		Future<byte[]> sync = Serve(1, 49, news.array());

		assertEquals(200, hub.GetUserNewsMobileGeneric("TERMINAL01", 42L, false));
		assertArrayEquals(Session8, Arrays.copyOfRange(sync.get(), 32, 40));
		assertEquals(10.5f, ServerHub.userInfo.GetCreditBalance(), 0.001f);
		assertEquals(2, ServerHub.userInfo.GetVoicemailCount());
		assertEquals(3, ServerHub.userInfo.GetTextMessageCount());
		assertEquals(6, ServerHub.userInfo.GetMessageCount());
		assertEquals(4, Preferences.getInt(Preference.CallQuality1));
		assertEquals(4477009L, Preferences.getLong(Preference.UserCID));
		assertEquals(1.5f, Session.lowCoef, 0f);
	}

	@Test
	public void creditTransferCarriesASecondSignature() throws Exception
	{
		RawDataMessage message = new RawDataMessage(Collections.singletonList(new RawDataMessageSegment((byte) 12, new byte[] { 5 })));
		int length = 53 + message.GetBytes().length + 40;
		Future<byte[]> put = Serve(0, length, new byte[] { (byte) 200 });

		assertEquals(200, hub.PutUserDataMessage(1, "TERMINAL01", 42L, 4477002L, message, (byte) 12, true));
		byte[] request = put.get();
		assertEquals(21 + 0x40, request[5]);
		assertArrayEquals(Signature(request, 53, ServerHub.userInfo.sessionId), Arrays.copyOfRange(request, length - 40, length - 20));
		assertArrayEquals(Signature(request, length - 20, ServerHub.userInfo.sessionId), Arrays.copyOfRange(request, length - 20, length));
	}

	@Test
	public void downloadedTextIsStoredAndAcknowledged() throws Exception
	{
		byte[] text = "hello".getBytes();
		ByteBuffer reply = ByteBuffer.allocate(1 + 13 + text.length + 8).order(ByteOrder.LITTLE_ENDIAN);
		reply.put((byte) 200).putLong(4477002L).putInt(text.length).put((byte) 0).put(text).putLong(4477002L);
		Future<byte[]> get = Serve(2, 40, reply.array());

		DbMessageWithReply info = hub.GetUserTextMessage("TERMINAL01", 42L);
		assertEquals(4 + 0x40, get.get()[5]);
		assertEquals(200, info.GetReply());
		Cursor cursor = new AppDb().getReadableDatabase().rawQuery("SELECT * FROM Messages WHERE GroupID=" + Session.GetConversationId("4477002") + " AND lower(Message) LIKE lower(?) ORDER BY Date ASC", new String[] { "%hello%" });
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void incomingCallFillsCallDetailsAndRingingAnswersOnTheSameSocket() throws Exception
	{
		ByteBuffer push = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
		push.put(new MiniHeader(0x00).data).putLong(4477002L).putLong(777L).putInt(3010).put(new byte[4]);
		push.put((byte) 0).put((byte) 2).put((byte) -1).put((byte) 0);
		Future<byte[]> router = Serve(0, 14, new byte[] { (byte) 200 });
		TCPSocket socket = new TCPSocket("127.0.0.1", ports[0].getLocalPort());

		assertEquals(200, hub.ServerRouting(socket, push.array()));
		assertEquals(200, hub.Ringing());
		byte[] ringing = router.get();
		assertEquals(0x04, ringing[5]);
		assertEquals(777L, ByteBuffer.wrap(ringing).order(ByteOrder.LITTLE_ENDIAN).getLong(6));
		assertEquals("127.0.0.1", ServerHub.callDetails.GetUDPIP());
		assertEquals(3010, ServerHub.callDetails.GetUDPPort());
		assertEquals(2, ServerHub.callDetails.quality);
		socket.Close();
	}
}
