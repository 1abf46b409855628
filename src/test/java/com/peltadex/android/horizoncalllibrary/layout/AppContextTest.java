package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.support.ActionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest
{
	@Before
	public void setUp()
	{
		Session.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void openingAConversationStartsTheMessagesScreenOnIt()
	{
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(screen, AppContext.getCurrentActivity());

		AppContext.openConversation("+447700900123", ActionType.MESSAGE, null, "hello");

		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.peltadex.android.horizoncalllibrary.layout.MessagesActivity",
				started.getComponent().getClassName());
		assertEquals("+447700900123", started.getStringExtra("ARG_USEREXT"));
		assertEquals("hello", started.getStringExtra("ARG_SEARCH_STRING"));
	}

	@Test
	public void theLicenceCheckFailsClosedWithoutAVerifiedAnswer()
	{
		AppContext.checkLicence();
		assertFalse(Settings2.getBoolean(SettingKey.LicenceCheckSuccessful));

		// A LICENSED answer whose signature cannot be verified against a licence key is refused.
		AppContext.LicenceListener listener = new AppContext.LicenceListener(7L, RuntimeEnvironment.getApplication(),
				new android.content.ServiceConnection() {
					public void onServiceConnected(android.content.ComponentName n, android.os.IBinder b) {
					}

					public void onServiceDisconnected(android.content.ComponentName n) {
					}
				});
		Parcel answer = Parcel.obtain();
		answer.writeInterfaceToken(AppContext.LICENSING_LISTENER);
		answer.writeInt(0);
		answer.writeString("0|7|" + RuntimeEnvironment.getApplication().getPackageName() + "|1|user");
		answer.writeString("c2lnbmF0dXJl");
		answer.setDataPosition(0);
		listener.onTransact(android.os.IBinder.FIRST_CALL_TRANSACTION, answer, null, 0);
		assertFalse(Settings2.getBoolean(SettingKey.LicenceCheckSuccessful));
		// and the first touch does not report it as licensed
		assertEquals(AppContext.NO_ANSWER, Session.licenceStatus);
	}
}
