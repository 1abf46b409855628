package com.peltadex.android.horizoncalllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionMessageTest
{
	private SQLiteDatabase db;

	@Before
	public void setUp()
	{
		Session.init(RuntimeEnvironment.getApplication());
		db = DatabaseHelper.getInstance().getWritableDatabase();
	}

	/** The messages MessagesActivity.loadConversation lists for a conversation opened as "00..." (no filter). */
	private Cursor conversation(String conversationId)
	{
		Cursor group = db.rawQuery("SELECT _id FROM Groups WHERE Number=? OR Number='00'", new String[] { conversationId });
		group.moveToFirst();
		int groupId = group.getInt(0);
		group.close();
		String now = DateFormatter.format(Calendar.getInstance(TimeZone.getDefault()));
		return db.rawQuery("SELECT * FROM Messages WHERE GroupID=" + groupId + " AND (TTLTimeStamp='' OR TTLTimeStamp > '" + now
				+ "') AND lower(Message) LIKE lower(?) ORDER BY Date ASC", new String[] { "%%" });
	}

	@Test
	public void aReceivedMessageIsListedInItsConversationAndCountsAsUnread()
	{
		// As MessageFetchTask stores it: the sender as the node names it, without "00".
		String date = DateFormatter.format(Calendar.getInstance());
		long rowId = Session.saveMessage(new CallInfoImpl("447700900123", 0, "Hello there", MessageType.Text.getCode(), date, 0, true,
				"", "", 5001L, 77L, false, null, 0), false);

		Cursor messages = conversation("00447700900123");
		assertEquals(1, messages.getCount());
		messages.moveToFirst();
		assertEquals(rowId, messages.getLong(messages.getColumnIndex("_id")));
		assertEquals("Hello there", messages.getString(messages.getColumnIndex("Message")));
		assertEquals(0, messages.getInt(messages.getColumnIndex("Direction")));
		assertEquals(5001L, messages.getLong(messages.getColumnIndex("MessageId")));
		messages.close();
		// The conversations list shows the chat's own counter.
		Cursor chat = db.rawQuery("SELECT NewTextMessages FROM Chats WHERE GroupID=?",
				new String[] { String.valueOf(Session.getGroupId("00447700900123")) });
		chat.moveToFirst();
		assertEquals(1, chat.getInt(0));
		chat.close();
	}

	@Test
	public void aSecureMessageKeepsItsContentOutOfTheDatabase()
	{
		CallInfoImpl secret = new CallInfoImpl("00447700900456", 1, "Meet at six", MessageType.Text.getCode(),
				DateFormatter.format(Calendar.getInstance()), 5, true, "", "", 5002L, 0L, false, null, 0);
		Session.saveMessage(secret, true);

		Cursor messages = conversation("00447700900456");
		messages.moveToFirst();
		assertEquals(MessageType.Encrypted.getCode(), messages.getInt(messages.getColumnIndex("Type")));
		String linkId = messages.getString(messages.getColumnIndex("LinkID"));
		assertEquals(linkId, messages.getString(messages.getColumnIndex("Message")));
		messages.close();
		assertSame(secret, Session.getEncryptedMessage(Integer.valueOf(linkId)));
	}
}
