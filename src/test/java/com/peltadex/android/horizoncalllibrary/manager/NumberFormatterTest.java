package com.peltadex.android.horizoncalllibrary.manager;

import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest
{
	@Before
	public void useTheRunningApp()
	{
		Session.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void dialledNumbersFollowTheDiallingRulesOfTheUsersCountry()
	{
		assertEquals("02079460018", NumberFormatter.normalize("020 7946-0018"));

		Settings2.setInt(SettingKey.CountryCode, 44);
		assertEquals("00442079460018", NumberFormatter.normalize("(020) 7946-0018"));
		assertEquals("00442079460018", NumberFormatter.normalize("2079460018"));
		assertEquals("0015551234567", NumberFormatter.normalize("+1 555 123 4567"));
		assertEquals("0033123456", NumberFormatter.normalize("0033123456"));
		assertEquals("4471234", NumberFormatter.normalize("#4471234"));

		Settings2.setInt(SettingKey.CountryCode, 1);
		Settings2.setInt(SettingKey.AreaCode, 212);
		assertEquals("0012125551234", NumberFormatter.normalize("555-1234"));
		assertEquals("00442079460018", NumberFormatter.normalize("011 44 20 7946 0018"));

		Settings2.setInt(SettingKey.CountryCode, 7);
		assertEquals("0074951234567", NumberFormatter.normalize("8 495 123 45 67"));
	}

	@Test
	public void nodeNumbersGainThePrefixAndNumbersShowWithPlus()
	{
		Settings2.setInt(SettingKey.CountryCode, 44);

		assertEquals("004471234", NumberFormatter.toInternational("4471234"));
		assertEquals("004471234", NumberFormatter.toInternational("+4471234"));
		assertEquals("004471234", NumberFormatter.toInternational("004471234"));

		assertEquals("+4471234", NumberFormatter.format("004471234"));
		assertEquals("+4471234", NumberFormatter.format("4471234"));
		assertEquals("+447946001", NumberFormatter.format("07946 001"));
		assertEquals("", NumberFormatter.format(null));
	}
}
