package com.peltadex.android.horizoncalllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncall.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The library's alarm: set every five minutes on the library's own receiver, which records the
 * time and wakes the library's AppService.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
	private Application context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		Session.context = context;
	}

	@Test
	public void anyOtherBroadcastSetsARepeatingWakeUpEveryFiveMinutesOnThisReceiver()
	{
		new AlarmReceiver().onReceive(context, new Intent("com.example.android.voiceapp.AlarmReceiver"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(5 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theAlarmItselfIsRecordedAndWakesTheLibrarysService()
	{
		new AlarmReceiver().onReceive(context, new Intent());

		assertTrue(context.getSharedPreferences(AlarmService.class.getName(), 0).getLong("LastAlarm", 0) > 0);
		// (a service a thread of an earlier test starts late may be listed too)
		java.util.List<String> started = new java.util.ArrayList<String>();
		for (Intent service; (service = shadowOf(context).getNextStartedService()) != null; )
			started.add(service.getComponent().getClassName());
		assertTrue(started.contains(AppService.class.getName()));
	}
}
