package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.SMSReceiver;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A provisioning link by SMS opens provisioning with its web token; an ordinary SMS is kept when capture is on. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
	/** An SMS-DELIVER PDU from a short number, the text in the GSM 7-bit alphabet (plain ASCII here). */
	private static byte[] pdu(String text)
	{
		byte[] head = { 0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x21, (byte) 0xF3, 0x00, 0x00,
			0x62, 0x21, 0x71, 0x40, 0x00, 0x00, 0x00, (byte) text.length() };
		byte[] pdu = new byte[head.length + (text.length() * 7 + 7) / 8];
		System.arraycopy(head, 0, pdu, 0, head.length);
		for (int i = 0; i < text.length(); i++)
			for (int b = 0; b < 7; b++)
				if ((text.charAt(i) >> b & 1) != 0)
					pdu[head.length + (i * 7 + b) / 8] |= 1 << ((i * 7 + b) % 8);
		return pdu;
	}

	private static void receive(Application app, String text)
	{
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").setClass(app, SMSReceiver.class)
			.putExtra("pdus", new Object[] { pdu(text) }));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aProvisioningLinkAppliesItsWebTokenAndAnOrdinarySmsIsCaptured()
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings2.putBoolean(SettingKey.AlreadyConfigured, false);
		receive(app, "Open horizoncall://provision?webtoken=12345678 to finish");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("ProvisioningActivity", started.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
		assertEquals("12345678", started.getStringExtra("EXTRA_WEB_TOKEN"));

		Settings2.putBoolean(SettingKey.AlreadyConfigured, true);
		Settings2.putBoolean(SettingKey.CaptureSMS, true);
		receive(app, "See you at noon");
		assertTrue(Session.findConversation("5550123") > 0);
	}
}
