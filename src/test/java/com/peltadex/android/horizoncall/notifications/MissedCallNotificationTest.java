package com.peltadex.android.horizoncall.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationTest
{
	@Test
	public void missedCallOpensMainActivityWithItsActionAndContact()
	{
		Application context = RuntimeEnvironment.getApplication();
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("EXTRA_CONTACT_USEREXT", "15550100100");

		MissedCallNotification missed = new MissedCallNotification(context, "15550100100", 2, "2 missed calls", extras);

		// Type 10, then the extension's last seven digits as a number.
		assertEquals(10100100, missed.GetNotificationID());
		Intent intent = shadowOf(missed.notification.contentIntent).getSavedIntent();
		assertEquals("IMissedCallNotify", intent.getAction());
		assertEquals("com.peltadex.android.horizoncall.layout.MainActivity", intent.getComponent().getClassName());
		assertEquals("15550100100", intent.getStringExtra("EXTRA_CONTACT_USEREXT"));
	}
}
