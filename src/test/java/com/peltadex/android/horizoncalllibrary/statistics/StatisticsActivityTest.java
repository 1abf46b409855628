package com.peltadex.android.horizoncalllibrary.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.StatisticsActivity;
import com.peltadex.android.horizoncalllibrary.layout.ViewEmailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;

/** StatisticsActivity, through a screen built on it: the statistics gate and the first resume of a day. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		ActivityStatistics.usage.clear();
		ActivityStatistics.openSince.clear();
	}

	/** As MessagesActivity.openEmail opens it. */
	private ActivityController<ViewEmailActivity> emailScreen()
	{
		Intent intent = new Intent(app, ViewEmailActivity.class);
		intent.putExtra("ExtraTitle", "Title");
		intent.putExtra("ExtraSubject", "Subject");
		intent.putExtra("ExtraBody", "Body");
		return Robolectric.buildActivity(ViewEmailActivity.class, intent);
	}

	private int registrationRefreshes()
	{
		int n = 0;
		for (Intent started : shadowOf(app).getAllStartedServices())
			if (started.getComponent().getClassName().endsWith(".CallManager"))
				n++;
		return n;
	}

	@Test
	public void usageIsRecordedOnlyWhileTheUserAllowsGatheringStatistics()
	{
		emailScreen().setup();
		assertTrue(ActivityStatistics.usage.isEmpty());

		Settings2.setBoolean(SettingKey.GatherStatistics, true);
		emailScreen().setup();
		assertEquals(2, ActivityStatistics.usage.size()); // the create/destroy and the resume/pause pair
	}

	@Test
	public void aScreenIsRecordedUnderItsOwnTypeWhicheverScreenClassLoadedLast() throws Exception
	{
		Settings2.setBoolean(SettingKey.GatherStatistics, true);
		Field shared = StatisticsActivity.class.getDeclaredField("activityType");
		shared.setAccessible(true);
		emailScreen(); // the email screen's class loads, then TutorialActivity's sets the shared type last
		shared.set(null, "P");
		emailScreen().setup();
		assertTrue(ActivityStatistics.usage.containsKey("R/created"));
	}

	@Test
	public void theFirstResumeOfADayRefreshesTheRegistrationOnce()
	{
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		Settings2.setInt(SettingKey.DayLastBroughtToFront, today);
		Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, true);
		int before = registrationRefreshes();
		emailScreen().setup();
		assertEquals(before, registrationRefreshes());
		assertTrue(Settings2.getBoolean(SettingKey.RegisterRefreshCompleted));

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Settings2.setInt(SettingKey.DayLastBroughtToFront, yesterday.get(Calendar.DAY_OF_MONTH));
		ActivityController<ViewEmailActivity> screen = emailScreen().setup();
		screen.pause().resume();
		assertEquals(before + 1, registrationRefreshes());
		assertFalse(Settings2.getBoolean(SettingKey.RegisterRefreshCompleted));
		assertEquals(today, Settings2.getInt(SettingKey.DayLastBroughtToFront));
	}
}
