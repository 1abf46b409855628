package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.peltadex.android.horizoncall.DeviceContacts;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as Android starts it: the manifest's Application (Session, on a device that refuses the device id),
 * then the launcher MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void Device()
	{
		DeviceContacts.Install();
	}

	@Test
	public void configuredAppShowsItsThreeTabs()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof Session);
		assertNull(Session.IMEI);
		// As ProvisioningActivity leaves it
		Preferences.setLong(Preference.UserExt, 15550100100L);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertFalse(activity.isFinishing());
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(3, actionBar.getTabCount());
		assertEquals("Recents", ((TextView) actionBar.getTabAt(0).getCustomView()).getText().toString());
		assertEquals("Conversations", ((TextView) actionBar.getTabAt(1).getCustomView()).getText().toString());
		assertEquals("Contacts", ((TextView) actionBar.getTabAt(2).getCustomView()).getText().toString());
	}

	@Test
	public void unconfiguredAppGoesToRegistration()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.isFinishing());
		assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
