package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncalllibrary.AlarmReceiver;
import com.peltadex.android.horizoncalllibrary.AppService;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceAddUserActivity;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceUsersActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.TransferUserActivity;
import com.peltadex.android.horizoncalllibrary.manager.IncomingCallHandler;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.packets.ConferenceJoinHeader;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.tasks.LibraryMessagingTest;
import com.peltadex.android.horizoncalllibrary.tasks.Rejoiner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A library call: dialled on the home's dialpad, routed by the stand-in node, rung and answered at the callee. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallTest extends RestJobFixture
{
	private final Application context = RuntimeEnvironment.getApplication();

	/** This phone provisioned as that user, its home open on the dialpad. */
	private AppContext home(JSONObject me) throws Exception
	{
		Use(me);
		// As the activation leaves them
		Settings2.set(SettingKey.AlreadyConfigured, true);
		Settings2.setInt(SettingKey.CountryCode, 44);
		// Robolectric's MediaPlayer, made with the class on the main thread, waits for the main thread (which the test holds)
		// when the call's threads stop it: it is stopped here, as a phone's own player would have been already
		Rejoiner.stopTones();
		AppContext home = open(AppContext.class);
		settle();
		return home;
	}

	/** The number typed on the dialpad and the call button pressed: the screen the app opens. */
	private Intent dial(AppContext home, String number)
	{
		int[] keys = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
		for (char digit : number.toCharArray())
			home.findViewById(keys[digit - '0']).performClick();
		home.findViewById(R.id.tabDialpadCall).performClick();
		return shadowOf(context).getNextStartedActivity();
	}

	@Test
	public void aDialledCallIsRoutedRungAndAnswered() throws Exception
	{
		long callee = Provision("447700900511").getLong("Cli");
		JSONObject me = Provision("447700900512");
		AppContext home = home(me);
		SocketConnection calleePhone = OtherUser.OnNode(library, callee);
		OtherUser.AnswerNextLibraryCall(library, callee);

		Intent call = dial(home, "00" + callee);
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
		assertEquals(me.getLong("Cli"), talking(callee));
		screen.EndCall(null);
		calleePhone.close();
		// The recents list the call with the number dialled
		boolean recorded = false;
		for (int wait = 0; wait < 100 && !recorded; wait++)
		{
			Thread.sleep(100);
			Cursor row = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT Number FROM Recent_Calls WHERE Type='Dialled' AND Number=?", new String[] { "00" + callee });
			recorded = row.moveToFirst();
			row.close();
		}
		assertTrue(recorded);
	}

	/** The incoming call the node pushes to the callee's phone, read, the caller's app run meanwhile. */
	private void rings(SocketConnection calleePhone) throws Exception
	{
		for (int wait = 0; wait < 100 && calleePhone.available() < IncomingCallHandler.CallLength; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		calleePhone.readFully(new byte[IncomingCallHandler.CallLength], IncomingCallHandler.CallLength, SocketConnection.DEFAULT_TIMEOUT);
	}

	/** The callee declines: the caller's screen says busy well before the ring time, and the caller calls again. */
	@Test
	public void aDeclinedCallShowsBusyAtOnceAndTheCallerCallsAgain() throws Exception
	{
		long callee = Provision("447700900513").getLong("Cli");
		JSONObject me = Provision("447700900514");
		AppContext home = home(me);
		SocketConnection calleePhone = OtherUser.OnNode(library, callee);
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, dial(home, "00" + callee)).setup().get();
		// The incoming call the node pushes to the callee's phone, declined (Busy) as its ringing screen would
		rings(calleePhone);
		calleePhone.write(ReplyStatus.Busy.getCode());
		TextView shown = (TextView) screen.findViewById(R.id.numberTextView);
		String busy = context.getString(R.string.Error_Busy);
		for (int wait = 0; wait < 30 && !busy.equals(shown.getText().toString()); wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(500); // and no other outcome overwrites it
		ShadowLooper.idleMainLooper();
		assertEquals(busy, shown.getText().toString());
		screen.EndCall(null);

		// Called again, the number still on the dialpad
		screen = Robolectric.buildActivity(CallActivity.class, dial(home, "")).setup().get();
		rings(calleePhone);
		calleePhone.write(ReplyStatus.OK.getCode());
		OtherUser.AnswerNextLibraryCall(library, callee);
		assertEquals(me.getLong("Cli"), talking(callee));
		screen.EndCall(null);
		calleePhone.close();
	}

	@Test
	public void noNumberDialsNothingAndNoCreditFailsTheCall() throws Exception
	{
		long callee = Provision("447700900521").getLong("Cli");
		JSONObject me = Provision("447700900522");
		AppContext home = home(me);
		assertNull(dial(home, ""));

		OtherUser.SpendCredit(app, me.getLong("Cli"));
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, dial(home, "00" + callee)).create();
		// What the screen shows: the stand-in refuses at once, so the number the screen shows while it resumes may come after the refusal
		final List<String> shown = new ArrayList<String>();
		((TextView) screen.get().findViewById(R.id.numberTextView)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence text, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
			}

			public void afterTextChanged(Editable text)
			{
				shown.add(text.toString());
			}
		});
		screen.start().postCreate(null).resume();
		for (int wait = 0; wait < 100 && !shown.contains(Strings.noCreditMessage); wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		screen.get().EndCall(null);
		assertTrue(shown.contains(Strings.noCreditMessage));
		assertEquals(0, OtherUser.InLibraryCall(library, callee));
	}

	/** Who the user is in a library call with, once the node has one (0 after 10 s without). */
	private long talking(long user) throws Exception
	{
		for (int wait = 0; wait < 100 && OtherUser.InLibraryCall(library, user) == 0; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return OtherUser.InLibraryCall(library, user);
	}

	/** This phone in a call the callee answered, the other app user the only contact on the phone. */
	CallActivity inCall(AppContext home, long callee, long contact) throws Exception
	{
		OtherUser.AnswerNextLibraryCall(library, callee);
		LibraryMessagingTest.OneContact.number = "+" + contact;
		Robolectric.buildContentProvider(LibraryMessagingTest.OneContact.class).create(ContactsContract.AUTHORITY);
		Session.addAppUser(LibraryMessagingTest.OneContact.number);
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, dial(home, "00" + callee)).setup().get();
		talking(callee);
		return screen;
	}

	/** In a call to an app user, Transfer opens the app users among the phone's contacts; the one picked gets the call from the node. */
	@Test
	public void aCallIsTransferredToTheAppUserPicked() throws Exception
	{
		long callee = Provision("447700900541").getLong("Cli");
		long target = Provision("447700900542").getLong("Cli");
		JSONObject me = Provision("447700900543");
		AppContext home = home(me);
		Settings2.set(SettingKey.AllowCallTransfer, true); // a server setting, as the node's settings would give it
		SocketConnection calleePhone = OtherUser.OnNode(library, callee);
		SocketConnection targetPhone = OtherUser.OnNode(library, target);

		CallActivity screen = inCall(home, callee, target);
		View transfer = screen.findViewById(R.id.buttonTransferCall);
		assertEquals(View.VISIBLE, ((View) transfer.getParent()).getVisibility());
		transfer.performClick();
		Intent pick = shadowOf(context).getNextStartedActivity();
		assertEquals(TransferUserActivity.class.getName(), pick.getComponent().getClassName());
		ActivityController<TransferUserActivity> picker = Robolectric.buildActivity(TransferUserActivity.class, pick).setup();
		ListView users = (ListView) picker.get().findViewById(R.id.listViewContacts);
		assertEquals(1, users.getAdapter().getCount());
		picker.get().transferSelected(false); // nobody picked yet: the screen asks for one
		assertFalse(picker.get().isFinishing());
		// What the node is sent, as the stand-in logs each request
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		app.verbose = true;
		users.getAdapter().getView(0, null, users).findViewById(R.id.linearLayoutContact).performClick();
		for (int wait = 0; wait < 100 && OtherUser.LibraryCallWith(library, callee) != target; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		app.verbose = false;
		System.setOut(out);
		assertEquals(target, OtherUser.LibraryCallWith(library, callee));
		assertTrue(log.toString(), log.toString().contains(", Phone] for " + target)); // an app user, not a phone line
		picker.pause().stop().destroy();
		screen.EndCall(null);
		calleePhone.close();
		targetPhone.close();
	}

	/** The app users listed for a conference, their boxes as the list shows them. */
	private ActivityController<ConferenceAddUserActivity> adding(String number) throws Exception
	{
		Use(Provision("447700900547"));
		LibraryMessagingTest.OneContact.number = number;
		Robolectric.buildContentProvider(LibraryMessagingTest.OneContact.class).create(ContactsContract.AUTHORITY);
		Session.addAppUser(number);
		ActivityController<ConferenceAddUserActivity> adding = Robolectric.buildActivity(ConferenceAddUserActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return adding;
	}

	private static boolean checked(ActivityController<ConferenceAddUserActivity> adding)
	{
		ShadowLooper.idleMainLooper();
		return ((CheckBox) ((ListView) adding.get().findViewById(R.id.listViewContacts)).getChildAt(0).findViewById(R.id.checkboxSelected)).isChecked();
	}

	/** A contact whose only number the node can't reach: tapped, nothing is picked and its box says so. */
	@Test
	public void aContactWithNoNumberToAddStaysUnchecked() throws Exception
	{
		ActivityController<ConferenceAddUserActivity> adding = adding("+12345");
		((ListView) adding.get().findViewById(R.id.listViewContacts)).getChildAt(0).findViewById(R.id.linearLayoutContact).performClick();
		assertFalse(checked(adding));
		adding.pause().stop().destroy();
	}

	/** The screen left and come back to starts with nothing picked, and its boxes show nothing picked. */
	@Test
	public void contactsPickedAreUncheckedWhenTheScreenComesBack() throws Exception
	{
		ActivityController<ConferenceAddUserActivity> adding = adding("+447700900548");
		((ListView) adding.get().findViewById(R.id.listViewContacts)).getChildAt(0).findViewById(R.id.linearLayoutContact).performClick();
		assertTrue(checked(adding));
		adding.pause().resume();
		assertFalse(checked(adding));
		adding.pause().stop().destroy();
	}

	/** In a call, the conference button's add-user path lists the app users among the phone's contacts; the node invites the one picked. */
	@Test
	public void anAppUserPickedIsInvitedIntoTheCallsConference() throws Exception
	{
		long callee = Provision("447700900544").getLong("Cli");
		long member = Provision("447700900545").getLong("Cli");
		JSONObject me = Provision("447700900546");
		AppContext home = home(me);
		Settings2.set(SettingKey.AllowClientJoinConference, true); // a server setting, as the node's settings would give it
		SocketConnection calleePhone = OtherUser.OnNode(library, callee);
		SocketConnection memberPhone = OtherUser.OnNode(library, member);

		CallActivity screen = inCall(home, callee, member);
		View join = screen.findViewById(R.id.buttonClientJoinConference);
		assertEquals(View.VISIBLE, ((View) join.getParent()).getVisibility());
		join.performClick();
		ConferenceUsersActivity users = Robolectric.buildActivity(ConferenceUsersActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
		users.findViewById(R.id.buttonAddUser).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonAddAppUser).performClick();
		Intent add = shadowOf(context).getNextStartedActivity();
		assertEquals(ConferenceAddUserActivity.class.getName(), add.getComponent().getClassName());
		ActivityController<ConferenceAddUserActivity> adding = Robolectric.buildActivity(ConferenceAddUserActivity.class, add).setup();
		View addButton = adding.get().findViewById(R.id.buttonAddUser);
		addButton.performClick(); // nobody picked yet: the screen asks for one
		assertFalse(adding.get().isFinishing());
		ListView list = (ListView) adding.get().findViewById(R.id.listViewContacts);
		list.getAdapter().getView(0, null, list).findViewById(R.id.linearLayoutContact).performClick();
		addButton.performClick();

		// The invite the node pushes to the member's phone: 6-byte mini header, the call, the conference, who invites, whom
		byte[] invite = new byte[ConferenceJoinHeader.Length];
		memberPhone.readFully(invite, invite.length, SocketConnection.DEFAULT_TIMEOUT);
		assertEquals(MessageType.ClientJoinConferencePhone.getCode(), invite[5]);
		ByteBuffer read = ByteBuffer.wrap(invite, MiniHeader.Length + 16, 16).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(me.getLong("Cli"), read.getLong());
		assertEquals(member, read.getLong());
		adding.pause().stop().destroy();
		screen.EndCall(null);
		calleePhone.close();
		memberPhone.close();
	}

	/** The call service as the app starts it registers and polls the node; a call to this phone rings and is answered on the ringing screen. */
	@Test
	public void aCallPushedOnTheRegistrationRingsAndIsAnswered() throws Exception
	{
		long caller = Provision("447700900531").getLong("Cli");
		JSONObject me = Provision("447700900532");
		home(me);
		Intent service = new Intent(context, CallManager.class);
		ServiceController<CallManager> manager = Robolectric.buildService(CallManager.class, service).create().startCommand(0, 1);
		for (int wait = 0; wait < 100 && !OtherUser.Polling(library, me.getLong("Cli")); wait++)
			Thread.sleep(100);

		OtherUser.CallLibraryUser(library, caller, me.getLong("Cli"));
		Intent ringing = null;
		for (int wait = 0; wait < 100 && ringing == null; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			ringing = shadowOf(context).getNextStartedActivity();
		}
		assertEquals(RingingActivity.class.getName(), ringing.getComponent().getClassName());
		RingingActivity screen = Robolectric.buildActivity(RingingActivity.class, ringing).setup().get();
		screen.findViewById(R.id.buttonAccept).performClick();
		Intent call = shadowOf(context).getNextStartedActivity();
		CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
		assertEquals(me.getLong("Cli"), talking(caller));
		callScreen.EndCall(null);
		manager.destroy();
		CallManager.socketTask = null;
	}

	/** The alarm as it fires: the app service starts the registration again only while push notifications are off. */
	@Test
	public void theAlarmRestartsTheRegistrationWhilePushIsOff() throws Exception
	{
		JSONObject me = Provision("447700900591");
		Use(me);
		Settings2.set(SettingKey.AlreadyConfigured, true);
		for (boolean push : new boolean[] { true, false })
		{
			Settings2.putBoolean(SettingKey.PushNotificationsEnabled, push);
			context.sendBroadcast(new Intent().setClass(context, AlarmReceiver.class));
			ShadowLooper.idleMainLooper();
			Intent service;
			do // passing over the registration refresh an earlier test's call end schedules 10 s on
				service = shadowOf(context).getNextStartedService();
			while (service != null && service.getComponent().getClassName().endsWith(".CallManager"));
			assertEquals(AppService.class.getName(), service.getComponent().getClassName());
			Robolectric.buildIntentService(AppService.class, service).create().handleIntent();
			for (int wait = 0; wait < 30 && !OtherUser.Polling(library, me.getLong("Cli")); wait++)
				Thread.sleep(100);
			assertEquals(!push, OtherUser.Polling(library, me.getLong("Cli")));
		}
		CallManager.socketTask.stop();
		CallManager.socketTask = null;
	}
}
