package com.peltadex.android.horizoncall.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.messaging.DbMessageWithReply;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncall.protocol.RequestClientRegister;
import com.peltadex.android.horizoncall.protocol.RequestGetRealTimeMessage;
import com.peltadex.android.horizoncall.protocol.UserInfoGeneric;
import com.peltadex.android.horizoncall.stubserver.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own ServerHub requests against the stand-in server started in-process. Users are
 * activated through its HTTPS pages, the activation code read from the SMS it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest
{
	StubServer server;
	ServerHub hub;

	static class User
	{
		String[] credentials;
		UserInfoGeneric info;

		long Ext()
		{
			return Long.parseLong(credentials[0]);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		for (int base = 43000 + new java.util.Random().nextInt(2000) * 10; server == null; base += 10)
		{
			StubServer candidate = new StubServer("127.0.0.1", base + 3, base, base + 5);
			try
			{
				candidate.Start();
				server = candidate;
			}
			catch (java.net.BindException busy)
			{
				candidate.Stop();
			}
		}
		hub = new ServerHub("127.0.0.1", server.basePort);
	}

	@After
	public void tearDown()
	{
		server.Stop();
	}

	String Page(String path) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/server/keystore.p12"), StubServer.KeystorePassword.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.httpsPort + path).openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		InputStream in = connection.getInputStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * Quick registration, the code from the SMS, activation, then the login as that user.
	 */
	User Activate(String number) throws Exception
	{
		assertTrue(Page("/quick_register?cli=" + number + "&pf=44&lang=en_GB").startsWith("SUCCESS;"));
		List<String> sms = server.GetSms("44" + number);
		String token = sms.get(sms.size() - 1).replaceFirst(".*webtoken=", "");
		User user = new User();
		user.credentials = Page("/activation?token=" + token + "&lang=en_GB").split(";");
		As(user);
		assertEquals(1, hub.GetUserInfoMobileGeneric(user.Ext(), user.credentials[2], Long.parseLong(user.credentials[3])));
		user.info = ServerHub.userInfo;
		return user;
	}

	/**
	 * What ProvisioningActivity stores, and the user's login state.
	 */
	void As(User user)
	{
		Preferences.setLong(Preference.UserExt, user.Ext());
		Preferences.setLong(Preference.UserPIN, Long.parseLong(user.credentials[1]));
		Preferences.setString(Preference.TerminalID, user.credentials[2]);
		Preferences.setLong(Preference.BillingID, Long.parseLong(user.credentials[3]));
		Preferences.setLong(Preference.TerminalPin1, Long.parseLong(user.credentials[4]));
		Preferences.setLong(Preference.TerminalPin2, Long.parseLong(user.credentials[5]));
		Preferences.setLong(Preference.TerminalPin3, Long.parseLong(user.credentials[6]));
		if (user.info != null)
			ServerHub.userInfo = user.info;
	}

	String Terminal()
	{
		return Preferences.getString(Preference.TerminalID);
	}

	long Billing()
	{
		return Preferences.getLong(Preference.BillingID);
	}

	/**
	 * The router registration RegistrationThread makes, with real-time pushes on.
	 */
	TCPSocket Register(User user) throws Exception
	{
		As(user);
		TCPSocket socket = new TCPSocket("127.0.0.1", ServerHub.GetVoipRouterPort());
		socket.Send(new RequestClientRegister(user.info.sessionId, user.Ext(), Terminal(), Billing(), true, (byte) 0, (byte) 0).data);
		assertEquals(200, socket.ReadByte() & 0xFF);
		return socket;
	}

	@Test
	public void loginChecksThePinAndSyncReportsCredit() throws Exception
	{
		User user = Activate("7700900001");
		Preferences.setLong(Preference.UserPIN, Long.parseLong(user.credentials[1]) + 1);
		assertEquals(3, hub.GetUserInfoMobileGeneric(user.Ext(), Terminal(), Billing()));

		As(user);
		assertEquals(200, hub.GetUserNewsMobileGeneric(Terminal(), Billing(), false));
		assertEquals(server.startCredit / 100f, ServerHub.userInfo.GetCreditBalance(), 0.001f);
		assertTrue(ServerHub.userInfo.SupportsSMS());
		assertEquals(user.Ext(), Preferences.getLong(Preference.UserCID));
	}

	@Test
	public void textPutByOneUserIsPushedToAndDownloadedByTheOther() throws Exception
	{
		User sender = Activate("7700900001");
		User recipient = Activate("7700900002");
		TCPSocket router = Register(recipient);

		As(sender);
		assertEquals(200, hub.CheckUserExt(Terminal(), Billing(), recipient.Ext()));
		RawDataMessage text = new RawDataMessage(Collections.singletonList(new RawDataMessageSegment((byte) 0, "hello".getBytes())));
		assertEquals(200, hub.PutUserDataMessage(1, Terminal(), Billing(), recipient.Ext(), text, (byte) 0, false));

		// The push RegistrationThread reads; declined as with auto-download off.
		byte[] header = new byte[RequestGetRealTimeMessage.DataMessageHeaderLength];
		router.Receive(header, header.length, 5000);
		RequestGetRealTimeMessage push = new RequestGetRealTimeMessage(header);
		assertEquals(0x08, push.GetInstruction());
		assertEquals(sender.Ext(), push.GetUserExt());
		assertEquals(text.GetBytes().length, push.GetSize());
		assertEquals(0, router.ReadByte());
		router.Send((byte) 0x05);

		As(recipient);
		assertEquals(200, hub.GetUserNewsMobileGeneric(Terminal(), Billing(), false));
		assertEquals(1, ServerHub.userInfo.GetDataMessageCount());
		DbMessageWithReply download = hub.GetUserDataMessageSizeAndDataMessage(Terminal(), Billing());
		assertEquals(200, download.GetReply());
		assertEquals("hello", download.GetMessage().GetMessage());
		assertEquals(200, hub.GetUserNewsMobileGeneric(Terminal(), Billing(), false));
		assertEquals(0, ServerHub.userInfo.GetDataMessageCount());
		router.Close();
	}

	@Test
	public void voicemailIsChargedAndPushedWhenAccepted() throws Exception
	{
		User sender = Activate("7700900001");
		User recipient = Activate("7700900002");
		TCPSocket router = Register(recipient);
		File file = File.createTempFile("voicemail", ".spx");
		byte[] voicemail = "Speex voicemail".getBytes();
		FileOutputStream out = new FileOutputStream(file);
		out.write(voicemail);
		out.close();

		As(sender);
		assertEquals(3, hub.PutUserVoicemail(Terminal(), Billing(), 449999, file.getPath()));
		assertEquals(200, hub.PutUserVoicemail(Terminal(), Billing(), recipient.Ext(), file.getPath()));
		assertEquals(200, hub.GetUserNewsMobileGeneric(Terminal(), Billing(), false));
		assertEquals((server.startCredit - server.voicemailPrice) / 100f, ServerHub.userInfo.GetCreditBalance(), 0.001f);

		// Accepted as RegistrationThread.DownloadMessage does: 0xC8, body and sender, 0xC8.
		byte[] header = new byte[RequestGetRealTimeMessage.LegacyMessageHeaderLength];
		router.Receive(header, header.length, 5000);
		assertEquals(0x05, new RequestGetRealTimeMessage(header).GetInstruction());
		router.Send((byte) 0xC8);
		byte[] body = new byte[voicemail.length + 8];
		router.Receive(body, body.length, 5000);
		router.Send((byte) 0xC8);
		assertArrayEquals(voicemail, java.util.Arrays.copyOf(body, voicemail.length));

		As(recipient);
		assertEquals(200, hub.GetUserNewsMobileGeneric(Terminal(), Billing(), false));
		assertEquals(0, ServerHub.userInfo.GetVoicemailCount());
		router.Close();
	}

	@Test
	public void callIsRoutedRungAndRelayed() throws Exception
	{
		User caller = Activate("7700900001");
		User callee = Activate("7700900002");
		As(caller);
		assertEquals(0x10, hub.ClientRoutingSec(Terminal(), Billing(), "+" + callee.Ext(), false));
		assertEquals(0x0B, hub.ClientRoutingSec(Terminal(), Billing(), "+449999", false));
		TCPSocket router = Register(callee);

		As(caller);
		assertEquals(2, hub.ClientRoutingSec(Terminal(), Billing(), "+" + callee.Ext(), false));
		Future<Integer> calling = Executors.newSingleThreadExecutor().submit(new Callable<Integer>()
		{
			public Integer call()
			{
				return hub.ClientCalling(false, (byte) 1);
			}
		});

		// The callee's side: the incoming call push, ServerRouting, Ringing, then its audio leg.
		byte[] push = new byte[34];
		router.Receive(push, push.length, 5000);
		ServerHub calleeHub = new ServerHub("127.0.0.1", server.basePort);
		assertEquals(200, calleeHub.ServerRouting(router, push));
		assertEquals(caller.Ext(), ServerHub.callDetails.cid);
		assertEquals(200, calleeHub.Ringing());
		UDP calleeLeg = new UDP(ServerHub.callDetails.GetUDPIP(), ServerHub.callDetails.GetUDPPort(), 5000, true);
		calleeLeg.SendPacket(new byte[] { push[32], 1 }, 2);

		int udpPort = calling.get();
		assertEquals(ServerHub.callDetails.GetUDPPort(), udpPort);
		UDP callerLeg = new UDP("127.0.0.1", udpPort, 5000, true);
		callerLeg.SendPacket(new byte[] { push[32], 0 }, 2);
		callerLeg.SendPacket("caller audio".getBytes(), 12);
		DatagramPacket heard = calleeLeg.RecievePacket(100);
		assertEquals("caller audio", new String(heard.getData(), 0, heard.getLength()));
		calleeLeg.SendPacket("callee audio".getBytes(), 12);
		heard = callerLeg.RecievePacket(100);
		assertEquals("callee audio", new String(heard.getData(), 0, heard.getLength()));

		hub.CancelClientCalling();
		callerLeg.Close();
		calleeLeg.Close();
		router.Close();
	}
}
