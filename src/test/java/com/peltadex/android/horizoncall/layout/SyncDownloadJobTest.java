package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncall.support.FileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Messages another user put while this user was offline, synced with the settings screen's sync button and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class SyncDownloadJobTest extends AppServerFixture
{
	static final byte[] Voicemail = "Speex voicemail".getBytes();
	static final byte[] Photo = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	long WhileOffline() throws Exception
	{
		long sender = Provisioned("7700900501");
		long me = Provisioned("7700900502");
		// The activation reply's sync flag (1), as ProvisioningActivity saves it
		Preferences.setBoolean(Preference.SendSyncPacket, true);
		OtherUser.SendText(server, sender, me, "while you were away");
		OtherUser.Put(server, sender, me, InstructionsTerminal.PushVoicemail, (byte) 1, Voicemail);
		OtherUser.Put(server, sender, me, InstructionsTerminal.PushData, (byte) 3, new RawDataMessage(Arrays.asList(new RawDataMessageSegment((byte) 3, Photo))).GetBytes());
		return me;
	}

	@Test
	public void aSyncDownloadsTextVoicemailAndPhoto() throws Exception
	{
		long me = WhileOffline();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(UserStatus.Active, Session.Server.GetUserInfoMobileGeneric(me, Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID)));
		Robolectric.buildActivity(SettingsActivity.class).setup().get().buttonSync.performClick();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return SendTextJobTest.Rows() == 3;
			}
		}));
		Cursor rows = new AppDb().getReadableDatabase().rawQuery("SELECT Type, Message, Reference FROM Messages ORDER BY _id", null);
		rows.moveToFirst();
		assertEquals("while you were away", rows.getString(1));
		rows.moveToNext();
		assertEquals(1, rows.getInt(0));
		assertArrayEquals(Voicemail, Files.readAllBytes(new File(FileSystem.GetUserVoicemailInboxDir(), rows.getString(2)).toPath()));
		rows.moveToNext();
		assertEquals(3, rows.getInt(0));
		assertArrayEquals(Photo, Files.readAllBytes(new File(rows.getString(2)).toPath()));
		assertEquals("", OtherUser.Waiting(server, me));
	}

	@Test
	public void aFileNamedWithoutAnExtensionIsDownloaded() throws Exception
	{
		long sender = Provisioned("7700900503");
		long me = Provisioned("7700900504");
		Preferences.setBoolean(Preference.SendSyncPacket, true);
		byte[] notes = "shopping list".getBytes();
		OtherUser.Put(server, sender, me, InstructionsTerminal.PushData, (byte) 9, new RawDataMessage(Arrays.asList(new RawDataMessageSegment((byte) 8, "notes".getBytes()), new RawDataMessageSegment((byte) 9, notes))).GetBytes());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(UserStatus.Active, Session.Server.GetUserInfoMobileGeneric(me, Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID)));
		Robolectric.buildActivity(SettingsActivity.class).setup().get().buttonSync.performClick();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return SendTextJobTest.Rows() == 1;
			}
		}));
		Cursor rows = new AppDb().getReadableDatabase().rawQuery("SELECT Type, Reference FROM Messages", null);
		rows.moveToFirst();
		assertEquals(9, rows.getInt(0));
		assertArrayEquals(notes, Files.readAllBytes(new File(rows.getString(1)).toPath()));
	}

	@Test
	public void aSyncWhileLoggedOutAsksForLoginAndDownloadsNothing() throws Exception
	{
		long me = WhileOffline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildActivity(SettingsActivity.class).setup().get().buttonSync.performClick();

		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.Error_Login), ((TextView) shown.findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals(0, SendTextJobTest.Rows());
		assertTrue(OtherUser.Waiting(server, me).contains("while you were away"));
	}
}
