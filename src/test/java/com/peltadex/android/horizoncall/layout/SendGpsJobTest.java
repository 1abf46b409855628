package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The location option in a conversation: the GPS fix sent as a position, row saved, uploaded, status updated. */
@RunWith(RobolectricTestRunner.class)
public class SendGpsJobTest extends AppServerFixture
{
	/** The phone's GPS on or off, with a fix 10 m accurate; the user picks the location option. */
	static MessagesActivity SendPosition(String to, boolean gps) throws Exception
	{
		MessagesActivity conversation = SendTextJobTest.Conversation(to);
		GpsFix(conversation, gps, 51.5, -0.125);
		conversation.buttonOptionLocation.performClick();
		return conversation;
	}

	@Test
	public void aPositionIsSavedUploadedAndMarkedSent() throws Exception
	{
		final long to = Provisioned("7700900801");
		Provisioned("7700900802");
		SendPosition(String.valueOf(to), true);

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Cursor row = new AppDb().getReadableDatabase().rawQuery("SELECT Type, Status, Reference FROM Messages", null);
				return row.moveToFirst() && row.getInt(0) == 19 && row.getInt(1) == 0 && row.getString(2).equals("51.5;-0.125;17");
			}
		}));
		assertTrue(OtherUser.Waiting(server, to).contains("My Location"));
	}

	@Test
	public void withGpsOffTheUserIsAskedToTurnItOn() throws Exception
	{
		final long to = Provisioned("7700900801");
		Provisioned("7700900802");
		final MessagesActivity conversation = SendPosition(String.valueOf(to), false);

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The latest dialog: the progress dialog while the fix is sought, then the message
				TextView message = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textViewMessage);
				return message != null && conversation.getString(R.string.Text_Turn_On_GPS).equals(message.getText().toString());
			}
		}));
		assertEquals(0, SendTextJobTest.Rows());
		assertEquals("", OtherUser.Waiting(server, to));
	}
}
