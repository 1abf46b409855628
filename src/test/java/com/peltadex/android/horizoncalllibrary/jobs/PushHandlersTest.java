package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.fcm.MyFcmListenerService;
import com.peltadex.android.horizoncalllibrary.gcm.MyGCMReceiver;
import com.peltadex.android.horizoncalllibrary.gcm.RegistrationIntentService;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceRingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The library's push handlers, started as Android starts them: FCM and GCM data messages and token refreshes. */
@RunWith(RobolectricTestRunner.class)
public class PushHandlersTest extends RestJobFixture
{
	private final Application context = RuntimeEnvironment.getApplication();

	/** The next screen the app opened within 5 s. */
	private Intent nextScreen() throws InterruptedException
	{
		Intent screen = null;
		for (int wait = 0; wait < 50 && screen == null; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			screen = shadowOf(context).getNextStartedActivity();
		}
		return screen;
	}

	/** This phone provisioned as a new user, configured as the activation leaves it. */
	private long me(String number) throws Exception
	{
		JSONObject me = Provision(number);
		Use(me);
		Settings2.set(SettingKey.AlreadyConfigured, true);
		return me.getLong("Cli");
	}

	@Test
	public void aConferenceInvitePushedByFcmOrGcmOpensTheConferenceRingingScreen() throws Exception
	{
		Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(context, MyFcmListenerService.class)
			.putExtra("from", "node").putExtra("body_loc_key", "NPCC").putExtra("1", "69").putExtra("4", "123")
			.putExtra("11", "0.1").putExtra("5", "447700900541").putExtra("26", "447700900542").putExtra("30", "447700900543");
		Robolectric.buildService(MyFcmListenerService.class, fcm).create().startCommand(0, 1);
		Intent ringing = nextScreen();
		assertEquals(ConferenceRingingActivity.class.getName(), ringing.getComponent().getClassName());
		assertEquals("447700900543", ringing.getStringExtra("ExtraConferenceNumber").replaceAll("[^0-9]", ""));

		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, MyGCMReceiver.class)
			.putExtra("gcm.notification.body_loc_key", "NPCC").putExtra("1", "69").putExtra("4", "124")
			.putExtra("11", "0.1").putExtra("5", "447700900541").putExtra("26", "447700900542").putExtra("30", "447700900544");
		context.sendBroadcast(gcm);
		ringing = nextScreen();
		assertEquals(ConferenceRingingActivity.class.getName(), ringing.getComponent().getClassName());
		assertEquals("447700900544", ringing.getStringExtra("ExtraConferenceNumber").replaceAll("[^0-9]", ""));
	}

	@Test
	public void aCallPushedByGcmRingsAndOpensTheRingingScreen() throws Exception
	{
		long caller = Provision("447700900551").getLong("Cli");
		long me = me("447700900552");
		SocketConnection polling = OtherUser.OnNode(library, me);
		long conversation = OtherUser.CallLibraryUser(library, caller, me);

		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, MyGCMReceiver.class)
			.putExtra("gcm.notification.body_loc_key", "NPC").putExtra("1", "10").putExtra("2", "127.0.0.1")
			.putExtra("4", String.valueOf(conversation)).putExtra("5", String.valueOf(caller))
			.putExtra("6", String.valueOf(library.nodePort + 1)).putExtra("26", String.valueOf(caller)); // the stand-in's ports are above 32767
		context.sendBroadcast(gcm);
		Intent ringing = nextScreen();
		assertEquals(RingingActivity.class.getName(), ringing.getComponent().getClassName());
		polling.close();
	}

	@Test
	public void aMessagePushedByGcmShowsItsNotification() throws Exception
	{
		Settings2.setBooleanByName("NotificationsEnabled004471235", true);
		Settings2.putBoolean(SettingKey.ShowMessagePreview, true);
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, MyGCMReceiver.class)
			.putExtra("gcm.notification.body_loc_key", "NPM").putExtra("gcm.notification.body", "Hello by GCM")
			.putExtra("17", "4471235").putExtra("19", "78");
		context.sendBroadcast(gcm);
		ShadowLooper.idleMainLooper();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Hello by GCM", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	/** The registration Android runs for the started call service: done when the node has the token. */
	private String registered(long ext) throws InterruptedException
	{
		Intent started = shadowOf(context).getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(CallManager.class.getName()))
			started = shadowOf(context).getNextStartedService();
		ServiceController<CallManager> manager = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
		for (int wait = 0; wait < 100 && OtherUser.PushToken(library, ext) == null; wait++)
			Thread.sleep(100);
		manager.destroy();
		CallManager.socketTask = null;
		return OtherUser.PushToken(library, ext);
	}

	@Test
	public void aRefreshedFcmTokenReachesTheNode() throws Exception
	{
		long me = me("447700900561");
		Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(context, com.peltadex.android.horizoncalllibrary.fcm.MyInstanceIDListenerService.class);
		Robolectric.buildIntentService(com.peltadex.android.horizoncalllibrary.fcm.MyInstanceIDListenerService.class, refresh).create().handleIntent();

		assertEquals(FirebaseInstanceId.getInstance().getToken(), registered(me));
	}

	@Test
	public void aRefreshedGcmTokenReachesTheNode() throws Exception
	{
		long me = me("447700900562");
		Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setClass(context, com.peltadex.android.horizoncalllibrary.gcm.MyInstanceIDListenerService.class);
		Robolectric.buildIntentService(com.peltadex.android.horizoncalllibrary.gcm.MyInstanceIDListenerService.class, refresh).create().handleIntent();
		Intent tokenService = shadowOf(context).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), tokenService.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, tokenService).create().handleIntent();

		assertEquals(Settings2.getString(SettingKey.PushNotificationToken), registered(me));
	}

	@Test
	public void aCallTransferredByFcmRingsAndIsAnswered() throws Exception
	{
		long caller = Provision("447700900571").getLong("Cli");
		long callee = Provision("447700900572").getLong("Cli");
		long me = me("447700900573");
		SocketConnection callees = OtherUser.OnNode(library, callee);
		SocketConnection mine = OtherUser.OnNode(library, me);
		long conversation = OtherUser.CallLibraryUser(library, caller, callee);
		OtherUser.AnswerNextLibraryCall(library, callee);
		OtherUser.TransferLibraryCall(library, callee, me);

		Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(context, MyFcmListenerService.class)
			.putExtra("from", "node").putExtra("body_loc_key", "NPT").putExtra("1", "71").putExtra("31", String.valueOf(callee))
			.putExtra("32", "127.0.0.1").putExtra("33", String.valueOf((short) (library.nodePort + 1))).putExtra("34", "0")
			.putExtra("35", "0").putExtra("36", String.valueOf(conversation)).putExtra("37", "0").putExtra("38", String.valueOf(caller))
			.putExtra("39", "0").putExtra("40", String.valueOf(caller)).putExtra("41", "1");
		Robolectric.buildService(MyFcmListenerService.class, fcm).create().startCommand(0, 1);
		Intent ringing = nextScreen();
		assertEquals(RingingActivity.class.getName(), ringing.getComponent().getClassName());
		assertEquals(true, ringing.getBooleanExtra("ExtraIsTransfer", false));
		Robolectric.buildActivity(RingingActivity.class, ringing).setup().get().findViewById(R.id.buttonAccept).performClick();
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, nextScreen()).setup().get();
		for (int wait = 0; wait < 100 && OtherUser.InLibraryCall(library, caller) != me; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(me, OtherUser.InLibraryCall(library, caller));
		screen.EndCall(null);
		callees.close();
		mine.close();
	}
}
