package com.peltadex.android.horizoncall.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.manager.IncomingCallHandler;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;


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
		SocketConnection registration = OtherUser.OnNode(library, callee);
		OtherUser.CallLibraryUser(library, caller, callee);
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
	}
}
