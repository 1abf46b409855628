package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.peltadex.android.horizoncall.SMSReceiver;
import com.peltadex.android.horizoncall.database.AppDb;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** SMS as the phone receives them while the app runs: the activation link opens provisioning with its token; another SMS is kept as a message. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest extends AppServerFixture
{
	/** An SMS-DELIVER PDU: the sender a number, or a name packed in the GSM 7-bit alphabet as the text is (plain ASCII here). */
	static byte[] Pdu(String sender, String text)
	{
		boolean name = !sender.matches("\\d+");
		byte[] address = name ? Septets(sender) : new byte[(sender.length() + 1) / 2];
		for (int i = 0; !name && i < sender.length(); i++)
			address[i / 2] |= (sender.charAt(i) - '0') << (i % 2 * 4);
		if (!name && sender.length() % 2 == 1)
			address[address.length - 1] |= 0xF0;
		byte[] body = Septets(text);
		byte[] pdu = new byte[4 + address.length + 10 + body.length];
		pdu[1] = 0x04;
		pdu[2] = (byte) (name ? (sender.length() * 7 + 3) / 4 : sender.length());
		pdu[3] = (byte) (name ? 0xD0 : 0x91);
		System.arraycopy(address, 0, pdu, 4, address.length);
		byte[] stamp = { 0x00, 0x00, 0x62, 0x21, 0x71, 0x40, 0x00, 0x00, 0x00, (byte) text.length() };
		System.arraycopy(stamp, 0, pdu, 4 + address.length, stamp.length);
		System.arraycopy(body, 0, pdu, 4 + address.length + stamp.length, body.length);
		return pdu;
	}

	static byte[] Septets(String text)
	{
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++)
			for (int b = 0; b < 7; b++)
				if ((text.charAt(i) >> b & 1) != 0)
					packed[(i * 7 + b) / 8] |= 1 << ((i * 7 + b) % 8);
		return packed;
	}

	static void Receive(String sender, String text)
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").setClass(app, SMSReceiver.class)
				.putExtra("pdus", new Object[] { Pdu(sender, text) }).putExtra("format", "3gpp"));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theActivationLinkOpensProvisioningAndAnotherSmsIsKept() throws Exception
	{
		Provisioned("7700901101");
		Login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null);
		// The same user on a new number: the stand-in texts its activation link
		Page("https://127.0.0.1/quick_register?cli=7700901102&pf=44&lang=en_GB");
		List<String> sms = server.GetSms("447700901102");
		String[] activation = sms.get(0).split(";", 2);

		Receive(activation[0], activation[1]);
		Intent provisioning = shadowOf(main).getNextStartedActivity();
		assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
		assertEquals(activation[1].replaceFirst(".*webtoken=", ""), provisioning.getStringExtra(MainActivity.EXTRA_TOKEN));

		Receive("447700900555", "See you at noon");
		Cursor saved = new AppDb().getReadableDatabase().rawQuery("SELECT Message FROM Messages", null);
		assertTrue(saved.moveToFirst());
		assertEquals("See you at noon", saved.getString(0));
		// The activation SMS came from a name, not a number: not kept
		assertFalse(saved.moveToNext());
	}
}
