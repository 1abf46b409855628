package com.peltadex.android.horizoncall.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.manager.IncomingCallHandler;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call the stand-in node routes: pushed on the callee's polling socket, taken by the library's handler and rung on the voice port. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallPushTest extends LibraryServerFixture
{
	@Test
	public void aRoutedCallIsPushedAnsweredAndRungForItsMediaLeg() throws Exception
	{
		final long caller = Provision("447700900301").getLong("Cli");
		final long callee = Provision("447700900302").getLong("Cli");
		// The callee's polling socket, as the node serves it after a KeepOpen registration
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		SocketConnection registration = new SocketConnection("127.0.0.1", listener.getLocalPort());
		final Socket nodeSide = listener.accept();
		app.threads.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					library.User(callee).Serve(nodeSide);
				}
				catch (IOException ex)
				{
					// The test closed it
				}
			}
		});
		for (int wait = 0; wait < 50 && !library.User(callee).Online(); wait++)
			Thread.sleep(100);
		// The caller's Route, its request already read
		NodeRequests route = new NodeRequests(library, new Socket());
		route.in = new ByteArrayInputStream(new byte[0]);
		route.out = new ByteArrayOutputStream();
		route.instruction = NodeRequests.Route;
		route.ext = caller;
		route.destination = callee;
		route.account = app.accounts.get(caller);
		route.user = library.User(caller);
		route.Route();
		LibraryServer.NodeCall call = library.User(callee).call;

		// As RegistrationTask.processIncoming reads a call and hands it to the handler
		byte[] push = new byte[2048];
		registration.readFully(push, IncomingCallHandler.CallLength, SocketConnection.DEFAULT_TIMEOUT);
		assertEquals(ReplyStatus.OK, Session.callHandler.routeIncomingCall(registration, push));
		assertEquals(String.valueOf(caller), NumberFormatter.getRemoteNumber());

		assertEquals(ReplyStatus.OK, Session.callHandler.ring());
		assertEquals(call.relay.relay.getLocalPort(), NumberFormatter.getUdpPort());
		assertTrue(call.ringing);
		Session.callHandler.sendAccept();
		for (int wait = 0; wait < 50 && !call.answered; wait++)
			Thread.sleep(100);
		assertTrue(call.answered);
		registration.close();
		listener.close();
	}
}
