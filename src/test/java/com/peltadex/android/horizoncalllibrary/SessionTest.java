package com.peltadex.android.horizoncalllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	@Before
	public void setUp()
	{
		Session.init(RuntimeEnvironment.getApplication());
		Settings2.setInt(SettingKey.CountryCode, 44);
	}

	@Test
	public void numbersAreNormalisedToDigitsWithTheInternationalPrefix()
	{
		assertEquals("00442079460000", Session.normalizeNumber("+44 (20) 7946-0000"));
		assertEquals("07700900123", Session.normalizeNumber("07700 900123"));
		assertEquals("", Session.normalizeNumber((String) null));
		// A number held as a long has lost its 00: national ones get the country code.
		assertEquals(447700900123L, Session.normalizeNumber(7700900123L));
		assertEquals(447700900123L, Session.normalizeNumber(447700900123L));
	}

	@Test
	public void numbersAreFormattedInternationallyOrNationallyAndOtherTextIsKept()
	{
		assertEquals("+447700900123", Session.formatNumber("00447700900123", false));
		assertEquals("07700900123", Session.formatNumber("+44 7700 900123", true));
		assertEquals("+33612345678", Session.formatNumber("0033612345678", true));
		assertEquals("Reached\n123", Session.formatNumber("Reached\n123", false));
	}

	@Test
	public void aConversationIsCreatedOnceAndDeletedWithItsMessages()
	{
		long groupId = Session.getConversationDbId("+44 7700 900123");
		assertEquals(groupId, Session.getConversationDbId("00447700900123"));
		assertEquals(447700900123L, Session.getConversationId("+447700900123"));
		Session.addCallLog("00447700900123", true, false);
		assertTrue(Session.unreadCalls.contains("00447700900123"));
		assertTrue(Session.deleteConversation(groupId));
		assertEquals(-1, Session.getGroupId("00447700900123"));
	}

	@Test
	public void aNewKeyWithoutExpiryIsKeptAfterThePreviousKeyExpired()
	{
		Session.saveEncryptionKey("00447700900124", "old key", new Date(System.currentTimeMillis() - 1000));
		Session.storeEncryptionKey("00447700900124", "new key");
		assertEquals("new key", Session.getSecureKey("00447700900124"));
	}

	@Test
	public void chatsStoredBeforeStylesExistedAreKeptWhenTheSchemaIsUpdated()
	{
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, UserID INTEGER, GroupID INTEGER, Date DATE DEFAULT CURRENT_TIMESTAMP, "
				+ "NewTextMessages INTEGER, NewVoicemails INTEGER, UnsentMessages INTEGER, UseSMS INTEGER, FromLabel TEXT)");
		db.execSQL("INSERT INTO Chats (UserID, GroupID, NewTextMessages) VALUES (7, 3, 2)");
		DatabaseHelper.createTables(db);
		Cursor chats = db.rawQuery("SELECT UserID, GroupID, NewTextMessages, StyleID FROM Chats", null);
		assertTrue(chats.moveToFirst());
		assertEquals(7, chats.getInt(0));
		assertEquals(3, chats.getInt(1));
		assertEquals(2, chats.getInt(2));
		chats.close();
		db.close();
	}
}
