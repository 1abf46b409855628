package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.UserInfoGeneric;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The user picks a contact who uses the app, names the group and creates it; both apps receive the invite, and a member's message reaches the others. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupJobTest extends AppServerFixture
{
	ServiceController<CallManager> service;

	@After
	public void stopService()
	{
		if (service != null)
			service.destroy();
	}

	/** The app started and logged in, Bob Lee (07700 900402) known as an app user, the group screen opened. */
	CreateGroupActivity Start() throws Exception
	{
		Provisioned("7700900401");
		Robolectric.buildContentProvider(ViewContactJobTest.OneContact.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildActivity(MainActivity.class).setup();
		Preferences.setInt(Preference.CountryCode, 44);
		Login();
		// As the contacts checker's answer saves it
		Session.AddNumberToAppUsers("447700900402");
		return Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
	}

	@Test
	public void aGroupIsCreatedAndTheMemberInvited() throws Exception
	{
		final long bob = Provisioned("7700900402");
		CreateGroupActivity activity = Start();
		CreateGroupActivity.listViewContacts.getAdapter().getView(0, null, CreateGroupActivity.listViewContacts).findViewById(R.id.checkboxSelected).performClick();
		CreateGroupActivity.buttonNext.performClick();
		AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.editTextValue)).setText("Friends");
		name.findViewById(R.id.buttonConfirm).performClick();

		assertTrue(activity.isFinishing());
		final long alice = Preferences.getLong(Preference.UserExt);
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return OtherUser.Waiting(server, bob).contains("Friends") && OtherUser.Waiting(server, alice).contains("Friends");
			}
		}));

		// Bob's app (a fresh process on this phone): activated, its service registered, the invite pushed
		Provisioned("7700900402");
		ServerHub.userInfo = new UserInfoGeneric();
		Intent started = new Intent(RuntimeEnvironment.getApplication(), CallManager.class);
		service = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Cursor row = new AppDb().getReadableDatabase().rawQuery("SELECT Groups.Number, Messages.Message, Messages.Type, Chats.FromLabel FROM Messages"
						+ " JOIN Groups ON Messages.GroupID = Groups._id JOIN Chats ON Chats.GroupID = Groups._id", null);
				return row.moveToFirst() && row.getString(0).equals("00999001") && row.getString(1).equals("[Invite]") && row.getInt(2) == 14 && "Friends".equals(row.getString(3));
			}
		}));

		// Bob writes in the group: the stand-in relays it to Alice
		SendTextJobTest.Conversation("00999001");
		SendTextJobTest.Send("Hello friends");
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return OtherUser.Waiting(server, alice).contains("Hello friends") && !OtherUser.Waiting(server, bob).contains("Hello friends");
			}
		}));
	}

	@Test
	public void withNoMemberPickedNoNameIsAsked() throws Exception
	{
		CreateGroupActivity activity = Start();

		CreateGroupActivity.buttonNext.performClick();
		ShadowLooper.idleMainLooper();

		TextView message = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textViewMessage);
		assertEquals(activity.getString(R.string.Error_Select_Members), message.getText().toString());
		assertFalse(activity.isFinishing());
	}
}
