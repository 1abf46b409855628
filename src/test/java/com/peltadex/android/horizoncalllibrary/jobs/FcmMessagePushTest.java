package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.fcm.MyFcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An FCM message push (NPM), delivered as Android starts the push service, shows the message's notification. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagePushTest
{
	@Test
	public void aMessagePushShowsItsNotification() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings2.setBooleanByName("NotificationsEnabled004471234", true);
		Settings2.putBoolean(SettingKey.ShowMessagePreview, true);
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFcmListenerService.class)
			.putExtra("from", "sender").putExtra("body_loc_key", "NPM").putExtra("17", "4471234")
			.putExtra("19", "77").putExtra("gcm.notification.body", "Hello there");
		Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 50 && shadowOf(manager).size() == 0; i++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Hello there", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
