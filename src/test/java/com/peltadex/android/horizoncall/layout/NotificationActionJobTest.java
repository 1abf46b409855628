package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.SyncTask;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each notification, shown when its event happens, with its action tapped while the app runs: reaches MainActivity.onNewIntent (singleTask) and does its part. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionJobTest extends AppServerFixture
{
	ActivityController<MainActivity> main;

	/** The intent of the notification just posted, as Android hands it to the running MainActivity. */
	Intent Tap()
	{
		NotificationManager manager = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		main.newIntent(intent);
		return intent;
	}

	@Test
	public void aTextMessageNotificationOpensTheConversation() throws Exception
	{
		long from = Provisioned("7700900601");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// As RegistrationThread notifies a pushed text: the sender in the inbound number form
		String sender = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(from));
		UserNotification.NotifyTextMessage(main.get(), sender, "hi");

		Tap();

		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(sender, opened.getStringExtra("ARG_USEREXT"));
	}

	@Test
	public void aMissedCallNotificationShowsTheRecents() throws Exception
	{
		long from = Provisioned("7700900602");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(main.get().getSupportActionBar().getSelectedNavigationIndex() != 0);
		UserNotification.NotifyMissedCall(main.get(), String.valueOf(from));

		Tap();

		assertEquals(0, main.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void aVoicemailNotificationOpensTheConversation() throws Exception
	{
		long from = Provisioned("7700900603");
		long me = Provisioned("7700900604");
		OtherUser.Put(server, from, me, InstructionsTerminal.PushVoicemail, (byte) 1, new byte[600]);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(UserStatus.Active, Session.Server.GetUserInfoMobileGeneric(me, Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID)));
		// The user has left the app when a sync downloads the voicemail
		main.pause();
		new SyncTask(main.get()).Execute();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() == 1;
			}
		}));

		assertEquals(UserNotification.NewVoicemailNotification, Tap().getAction());

		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(from)), opened.getStringExtra("ARG_USEREXT"));
	}

	@Test
	public void theOngoingCallNotificationBringsTheCallScreenBack() throws Exception
	{
		long to = Provisioned("7700900605");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// A call under way, as the call screen marks it when it places or answers one
		Session.SetCallEnded(false);
		Session.SetCallInProgress(true);
		try
		{
			Robolectric.buildActivity(CallActivity.class, new Intent(main.get(), CallActivity.class).putExtra(CallActivity.ExtraPhoneNumber, String.valueOf(to))).setup().pause();

			assertEquals(UserNotification.OngoingCallNotification, Tap().getAction());

			assertEquals(CallActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
			assertEquals(0, shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
		}
		finally
		{
			Session.SetCallInProgress(false);
			Session.SetCallEnded(true);
		}
	}
}
