package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.network.TCPSocket;
import com.peltadex.android.horizoncall.protocol.RequestClientRegister;
import com.peltadex.android.horizoncall.protocol.UserInfoGeneric;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A call placed from the main screen: routed, the callee's phone rings and answers, the call runs, is hung up and saved in the recents. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallJobTest extends AppServerFixture
{
	/** The logged-in user's phone, registered with the router. */
	static TCPSocket RegisteredPhone(long user) throws Exception
	{
		TCPSocket phone = new TCPSocket("127.0.0.1", ServerHub.GetVoipRouterPort());
		phone.Send(new RequestClientRegister(ServerHub.userInfo.sessionId, user, Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID), false, (byte) 0, (byte) 0).data);
		assertEquals(200, phone.ReadByte() & 0xFF);
		return phone;
	}

	/** The device plays the calling tone's sound file. */
	static void CallingToneHeard()
	{
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider()
		{
			public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source)
			{
				return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	private long callee;
	private TCPSocket calleePhone;
	private MainActivity main;

	/** The callee's phone registered with the router, and this phone, logged in, calling it: the call screen once the callee answered. */
	private ActivityController<CallActivity> AnsweredCall(String calleeNumber, String number) throws Exception
	{
		Provisioned(calleeNumber);
		callee = Login();
		calleePhone = RegisteredPhone(callee);
		Provisioned(number);
		ServerHub.userInfo = new UserInfoGeneric();
		Login();
		OtherUser.AnswerNextCall(server, callee);
		CallingToneHeard();

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.CreateCall(main, String.valueOf(callee), false);
		ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return OtherUser.InCall(server, callee);
			}
		}));
		return call;
	}

	/** A call to a number with no route, placed from the main screen: whether its call screen says so. */
	private boolean NoRouteShown(MainActivity main) throws Exception
	{
		MainActivity.CreateCall(main, "449999", false);
		Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return CallActivity.GetErrorMessage(0x0B).equals(CallActivity.textViewNumber.getText().toString());
			}
		});
	}

	@Test
	public void aCallIsRoutedAnsweredHungUpAndSaved() throws Exception
	{
		AnsweredCall("7700901001", "7700901002").get().EndCall(null);

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Cursor recents = new AppDb().getReadableDatabase().rawQuery("SELECT Number FROM Recent_Calls", null);
				return recents.moveToFirst() && recents.getString(0).endsWith(String.valueOf(callee));
			}
		}));
		calleePhone.Close();
	}

	@Test
	public void theNextCallIsPlacedAfterACallHungUpWithTheKeypadShown() throws Exception
	{
		ActivityController<CallActivity> call = AnsweredCall("7700901004", "7700901005");
		CallActivity.buttonShowDialpad.performClick();
		call.get().EndCall(null);
		call.pause().stop().destroy();

		// The next call is placed: its number has no route, and the call screen says so
		assertTrue(NoRouteShown(main));
		calleePhone.Close();
	}

	@Test
	public void aNumberWithNoRouteIsRefusedOnTheCallScreen() throws Exception
	{
		Provisioned("7700901003");
		Login();
		assertTrue(NoRouteShown(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}
}
