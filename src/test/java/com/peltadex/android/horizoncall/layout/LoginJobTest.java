package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.UserStatus;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Login as the user starts it from the settings screen (the online toggle), then the account's status there. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends AppServerFixture
{
	ActivityController<SettingsActivity> GoOnline() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().toggleButtonOnline.setChecked(false);
		settings.get().toggleButtonOnline.performClick();
		return settings;
	}

	@Test
	public void loggedInTheStatusShowsTheBalance() throws Exception
	{
		final long ext = Provisioned("7700900201");
		ActivityController<SettingsActivity> settings = GoOnline();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ServerHub.userInfo.GetUserStatus() == UserStatus.Active && ServerHub.userInfo.GetUserExt().equals(String.valueOf(ext));
			}
		}));
		settings.pause().resume();
		assertEquals("+" + ext, SettingsActivity.textViewUserExtension.getText().toString());
		assertEquals(String.format(java.util.Locale.US, "%.2f", server.startCredit / 100f), SettingsActivity.textViewBalanceValue.getText().toString());
	}

	@Test
	public void aWrongPinIsRefusedAndAutoRegisterTurnedOff() throws Exception
	{
		Provisioned("7700900202");
		Preferences.setLong(Preference.UserPIN, Preferences.getLong(Preference.UserPIN) + 1);
		GoOnline();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return MainActivity.Error_Wrong_PIN.equals(SettingsActivity.textViewUserStatus.getText().toString());
			}
		}));
		assertFalse(Preferences.getBoolean(Preference.AutoRegister));
	}
}
