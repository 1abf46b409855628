package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncall.support.StartType;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A text typed in a conversation MainActivity opens and sent with the send button: row saved, uploaded, status updated.
 * The conversation's transfer option moves the amount typed to the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTextJobTest extends AppServerFixture
{
	static MessagesActivity Conversation(String with) throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Login();
		MainActivity.ShowMessageActivity(with, StartType.MESSAGE, null, null, StartType.ANONYMOUS_OFF);
		return Robolectric.buildActivity(MessagesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static void Send(String text)
	{
		MessagesActivity.editTextMessage.setText(text);
		long now = SystemClock.uptimeMillis();
		MessagesActivity.linearLayoutSendButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		MessagesActivity.linearLayoutSendButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static int Rows() throws Exception
	{
		Cursor rows = new AppDb().getReadableDatabase().rawQuery("SELECT Count(*) FROM Messages", null);
		rows.moveToFirst();
		return rows.getInt(0);
	}

	@Test
	public void aTextIsSavedUploadedAndMarkedSent() throws Exception
	{
		final long to = Provisioned("7700900401");
		Provisioned("7700900402");
		Conversation(String.valueOf(to));

		Send("hello there");

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Cursor row = new AppDb().getReadableDatabase().rawQuery("SELECT Message, Status FROM Messages", null);
				return row.moveToFirst() && row.getString(0).equals("hello there") && row.getInt(1) == 0;
			}
		}));
		assertTrue(OtherUser.Waiting(server, to).contains("hello there"));
	}

	@Test
	public void theTapsPressAloneSendsNothing() throws Exception
	{
		long to = Provisioned("7700900401");
		Provisioned("7700900402");
		Conversation(String.valueOf(to));
		MessagesActivity.editTextMessage.setText("hello there");
		MessagesActivity.linearLayoutSendButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(0, Rows());
	}

	@Test
	public void anEmptyTextSavesAndSendsNothing() throws Exception
	{
		final long to = Provisioned("7700900401");
		Provisioned("7700900402");
		Conversation(String.valueOf(to));

		Send("");

		assertEquals(0, Rows());
		assertEquals("", OtherUser.Waiting(server, to));
	}

	@Test
	public void aCreditTransferMovesTheAmountTyped() throws Exception
	{
		final long to = Provisioned("7700900401");
		Provisioned("7700900402");
		Conversation(String.valueOf(to));
		Preferences.setInt(Preference.CountryCode, 44); // as registration saved it
		final float balance = ServerHub.userInfo.GetCreditBalance();

		MessagesActivity.linearLayoutOptionTransfer.performClick();
		AlertDialog amount = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) amount.findViewById(R.id.editTextValue)).setText("0.53");
		assertTrue(((TextView) amount.findViewById(R.id.textViewMessage)).getText().toString().startsWith("Send credit to "));
		amount.findViewById(R.id.buttonConfirm).performClick();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return OtherUser.Waiting(server, to).contains("Credit transfer of 0.53 from") && Math.abs(balance - 0.53f - ServerHub.userInfo.GetCreditBalance()) < 0.001;
			}
		}));
		// The stand-in's balance, as the next login gives it
		Session.Server.GetUserInfoMobileGeneric(Preferences.getLong(Preference.UserExt), Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID));
		assertEquals(balance - 0.53f, ServerHub.userInfo.GetCreditBalance(), 0.001);
	}
}
