package com.peltadex.android.horizoncall.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncall.support.RecentCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDbTest
{
	@Test
	public void sessionWritesAreReadByTheConversationAndRecentsQueries()
	{
		Preferences.setLong(Preference.UserExt, 4477001L);
		Session.WriteMessageToDb(new DbMessage("4477002", 0, "hi there", (byte) 0, "2024-01-01 10-00-00", 0, true, null, ""));
		Session.SaveNumberToDb(new RecentCall(CallType.DIALLED, "004477003", 60, 1, 0));

		Cursor conversations = new AppDb().getReadableDatabase().rawQuery("SELECT "
				+ AppDb.GetTableColumn("Chats", "UserID") + ", " + AppDb.GetTableColumn("Groups", "Number") + ", "
				+ "(SELECT " + AppDb.GetTableColumn("Messages", "Message") + " FROM Messages WHERE "
				+ AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Chats", "GroupID")
				+ " ORDER BY " + AppDb.GetTableColumn("Messages", "Date") + " DESC LIMIT 1)"
				+ " FROM Chats, Groups WHERE " + AppDb.GetTableColumn("Chats", "UserID")
				+ " IN (SELECT _id FROM Users WHERE Number=4477001) AND "
				+ AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id"), null);
		conversations.moveToFirst();
		assertEquals("hi there", conversations.getString(2));
		conversations.close();

		Cursor recents = new AppDb().getReadableDatabase().rawQuery("SELECT _id, Type, Number, Date, Duration, Units, Data_Used FROM "
				+ "Recent_Calls WHERE Number LIKE ? ORDER BY Date DESC LIMIT 10", new String[] { "%4477003%" });
		assertEquals(1, recents.getCount());
		recents.close();

		AppDb.CleanDb();
		Cursor cleaned = new AppDb().getReadableDatabase().rawQuery("SELECT Count(*) FROM Chats", null);
		cleaned.moveToFirst();
		assertEquals(0, cleaned.getInt(0));
		cleaned.close();
	}
}
