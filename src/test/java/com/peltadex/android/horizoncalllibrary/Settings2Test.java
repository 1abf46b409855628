package com.peltadex.android.horizoncalllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Settings2Test
{
	@Before
	public void useTheRunningApp()
	{
		Session.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void unsetKeysReadTheirDefaultsAndLockedFlagsStayLocked()
	{
		assertFalse(Settings2.getBoolean(SettingKey.LicenceCheckSuccessful));
		assertTrue(Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing));
		assertFalse(Settings2.getBoolean(SettingKey.AllowVideoCalls));
		assertEquals(512 * 1024, Settings2.getInt(SettingKey.MaxUploadMessageBytes));
		assertEquals("", Settings2.getString(SettingKey.ServerIP));
		assertTrue(Settings2.getBooleanByName("NotificationsEnabled4471234"));
	}

	@Test
	public void valuesAreStoredInTheKeysTypeAndReadBackConverted()
	{
		Settings2.set(SettingKey.UserExt, "4471234");
		Settings2.put(SettingKey.GPSLatitude, 51.5);
		Settings2.setInt(SettingKey.SendReceivedDelta, 0);
		Settings2.setBooleanByName("NotificationsEnabled4471234", false);

		assertEquals(4471234L, Settings2.getLong(SettingKey.UserExt));
		assertEquals("4471234", Settings2.getString(SettingKey.UserExt));
		assertEquals(4471234L, Settings2.get(SettingKey.UserExt));
		assertEquals(51.5, Settings2.getDouble(SettingKey.GPSLatitude), 0.0001);
		assertFalse(Settings2.getBoolean(SettingKey.SendReceivedDelta));
		assertFalse(Settings2.getFlag("NotificationsEnabled4471234"));

		Settings2.remove(SettingKey.UserExt);
		assertEquals(0L, Settings2.getLong(SettingKey.UserExt));
	}
}
