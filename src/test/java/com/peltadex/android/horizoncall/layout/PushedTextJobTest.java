package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app started, its service registered with the router; a text another user sends is pushed, saved, notified and listed. */
@RunWith(RobolectricTestRunner.class)
public class PushedTextJobTest extends AppServerFixture
{
	ServiceController<CallManager> service;

	@After
	public void stopService()
	{
		if (service != null)
			service.destroy();
	}

	@Test
	public void aPushedTextIsSavedNotifiedAndListed() throws Exception
	{
		long sender = Provisioned("7700900301");
		long me = Provisioned("7700900302");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ServerHub.userInfo.GetUserStatus() == UserStatus.Registered;
			}
		}));

		OtherUser.SendText(server, sender, me, "hello");

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return MessageConversationsFragment.listViewConversations.getAdapter() != null && MessageConversationsFragment.listViewConversations.getAdapter().getCount() == 1;
			}
		}));
		Cursor saved = new AppDb().getReadableDatabase().rawQuery("SELECT Message FROM Messages", null);
		assertTrue(saved.moveToFirst());
		assertEquals("hello", saved.getString(0));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		TextView last = (TextView) MessageConversationsFragment.listViewConversations.getAdapter().getView(0, null, MessageConversationsFragment.listViewConversations).findViewById(R.id.textViewLastMessage);
		assertEquals("hello", last.getText().toString());
	}
}
