package com.peltadex.android.horizoncall.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.fcm.MyFcmListenerService;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An FCM call push (NPC) for a call the stand-in node routed, delivered as Android starts the push service: it rings and opens the ringing screen. */
@RunWith(RobolectricTestRunner.class)
public class FcmCallPushTest extends LibraryServerFixture
{
	@Test
	public void aCallPushRingsAndOpensTheRingingScreen() throws Exception
	{
		final long caller = Provision("447700900311").getLong("Cli");
		org.json.JSONObject calleeUser = Provision("447700900312");
		final long callee = calleeUser.getLong("Cli");
		Use(calleeUser);
		// The callee online on its polling socket, so that the node routes the call to it
		SocketConnection registration = OtherUser.OnNode(library, callee);
		OtherUser.CallLibraryUser(library, caller, callee);
		LibraryServer.NodeCall call = library.User(callee).call;

		Application context = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(context, MyFcmListenerService.class)
			.putExtra("from", "node").putExtra("body_loc_key", "NPC").putExtra("1", "10").putExtra("3", "127.0.0.1")
			.putExtra("4", String.valueOf(call.relay.session)).putExtra("5", String.valueOf(caller))
			.putExtra("6", String.valueOf((short) (library.nodePort + 1))).putExtra("26", String.valueOf(caller));
		Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);

		Intent ringing = null;
		for (int wait = 0; wait < 50 && ringing == null; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			ringing = shadowOf(context).getNextStartedActivity();
		}
		assertNotNull(ringing);
		assertEquals(RingingActivity.class.getName(), ringing.getComponent().getClassName());
		assertTrue(call.ringing);
		registration.close();
	}
}
