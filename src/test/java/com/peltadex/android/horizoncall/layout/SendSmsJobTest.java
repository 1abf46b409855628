package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.database.AppDb;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

/** An SMS to a phone number typed in a conversation after choosing the SMS option: row saved, sent through the router, status updated. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsJobTest extends AppServerFixture
{
	static final String Phone = "447700900699";

	static MessagesActivity Sms(String text) throws Exception
	{
		// A phone: it has SMS messaging and the telephony SMS service SmsManager asks
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default()
		{
			public IBinder asBinder()
			{
				return new Binder();
			}
		});
		MessagesActivity conversation = SendTextJobTest.Conversation(Phone);
		conversation.buttonOptionSMS.performClick();
		SendTextJobTest.Send(text);
		return conversation;
	}

	static boolean Status(final int status) throws Exception
	{
		return Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Cursor row = new AppDb().getReadableDatabase().rawQuery("SELECT Type, Status FROM Messages", null);
				return row.moveToFirst() && row.getInt(0) == 2 && row.getInt(1) == status;
			}
		});
	}

	@Test
	public void anSmsIsSavedSentAndMarkedSent() throws Exception
	{
		long me = Provisioned("7700900601");
		Sms("see you at six");

		assertTrue(Status(0));
		assertEquals(Arrays.asList(me + ";see you at six"), server.GetSms(Phone));
	}

	@Test
	public void anSmsAfterTheFirstStartIsSentAsADataMessage() throws Exception
	{
		long me = Provisioned("7700900603");
		// Started before: MainActivity now turns the new messaging type on
		Robolectric.buildActivity(MainActivity.class).setup();
		Sms("see you at six");

		assertTrue(Status(0));
		assertEquals(Arrays.asList(me + ";see you at six"), server.GetSms(Phone));
	}

	@Test
	public void anSmsWithoutCreditIsNotSent() throws Exception
	{
		server.startCredit = 0;
		Provisioned("7700900602");
		MessagesActivity conversation = Sms("see you at six");

		assertTrue(Status(6));
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(conversation.getString(R.string.Error_Out_Of_Credit), ((TextView) shown.findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals(0, server.GetSms(Phone).size());
	}
}
