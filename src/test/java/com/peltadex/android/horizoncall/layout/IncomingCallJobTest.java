package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started and registered; another user's call is pushed on the router socket, routed, rung, answered on the ringing screen, hung up and saved in the recents; or rejected or left ringing, and missed. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest extends AppServerFixture
{
	@Test
	public void aPushedCallRingsIsAnsweredHungUpAndSaved() throws Exception
	{
		final long caller = Provisioned("7700900801");
		final long me = Registered("7700900802");

		OtherUser.Call(server, caller, me);

		Intent ringing = Ringing();
		assertEquals("00" + caller, ringing.getStringExtra("PhoneNumber"));

		// Initialises Speex in the JVM's system class loader, outside Robolectric's sandbox: its static block loads the native Speex library there
		Class.forName("com.peltadex.android.horizoncall.support.Speex", true, ClassLoader.getSystemClassLoader());
		RingingActivity screen = Robolectric.buildActivity(RingingActivity.class, ringing).setup().get();
		screen.findViewById(R.id.buttonAccept).performClick();
		Intent answered = shadowOf(screen).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), answered.getComponent().getClassName());
		CallActivity call = Robolectric.buildActivity(CallActivity.class, answered).setup().get();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return OtherUser.Answered(server, me);
			}
		}));
		call.EndCall(null);

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Cursor recents = new AppDb().getReadableDatabase().rawQuery("SELECT Number, Type FROM Recent_Calls", null);
				return recents.moveToFirst() && recents.getString(0).endsWith(String.valueOf(caller)) && recents.getString(1).equals(CallType.ANSWERED.getText());
			}
		}));
	}

	/** Rejected on the ringing screen, then left ringing for its ring time: each call ends at the stand-in, is saved as missed and notified. */
	@Test
	public void aRejectedCallAndOneLeftRingingAreMissed() throws Exception
	{
		final long caller = Provisioned("7700900803");
		final long me = Registered("7700900804");
		Callable<Boolean> free = new Callable<Boolean>()
		{
			public Boolean call()
			{
				return OtherUser.Free(server, me) && OtherUser.Free(server, caller);
			}
		};

		OtherUser.Call(server, caller, me);
		ActivityController<RingingActivity> screen = Robolectric.buildActivity(RingingActivity.class, Ringing()).setup();
		screen.get().findViewById(R.id.buttonReject).performClick();
		screen.pause().stop().destroy();
		assertTrue(Await(free));

		OtherUser.Call(server, caller, me);
		screen = Robolectric.buildActivity(RingingActivity.class, Ringing()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Settings2.getInt(SettingKey.RingingTimeout)));
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		assertTrue(Await(free));

		Cursor missed = new AppDb().getReadableDatabase().rawQuery("SELECT Number FROM Recent_Calls WHERE Type = ?", new String[] { CallType.MISSED.getText() });
		assertEquals(2, missed.getCount());
		assertTrue(missed.moveToFirst() && missed.getString(0).endsWith(String.valueOf(caller)));
		missed.close();
		Application app = RuntimeEnvironment.getApplication();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(UserNotification.MissedCallNotification, shadowOf(notification.contentIntent).getSavedIntent().getAction());
	}

	/** The app started and registered at the router as the user provisioned with the number. */
	long Registered(String number) throws Exception
	{
		long ext = Provisioned(number);
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildService(CallManager.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ServerHub.userInfo.GetUserStatus() == UserStatus.Registered;
			}
		}));
		return ext;
	}

	/** The ringing screen the router's call started. */
	Intent Ringing() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] ringing = new Intent[1];
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (Intent started; ringing[0] == null && (started = shadowOf(app).getNextStartedActivity()) != null; )
					if (started.getComponent().getClassName().equals(RingingActivity.class.getName()))
						ringing[0] = started;
				return ringing[0] != null;
			}
		}));
		return ringing[0];
	}
}
