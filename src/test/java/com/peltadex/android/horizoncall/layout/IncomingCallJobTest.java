package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started and registered; another user's call is pushed on the router socket, routed, rung, answered on the ringing screen, hung up and saved in the recents. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest extends AppServerFixture
{
	@Test
	public void aPushedCallRingsIsAnsweredHungUpAndSaved() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		final long caller = Provisioned("7700900801");
		final long me = Provisioned("7700900802");
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildService(CallManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ServerHub.userInfo.GetUserStatus() == 200;
			}
		}));

		OtherUser.Call(server, caller, me);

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
		assertEquals("00" + caller, ringing[0].getStringExtra("PhoneNumber"));

		// As in OutgoingCallJobTest: the native Speex stays with the plain SpeexTest's class loader
		Class.forName("com.peltadex.android.horizoncall.support.Speex", true, ClassLoader.getSystemClassLoader());
		RingingActivity screen = Robolectric.buildActivity(RingingActivity.class, ringing[0]).setup().get();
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
}
