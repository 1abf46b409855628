package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncall.AlarmReceiver;
import com.peltadex.android.horizoncall.AppService;
import com.peltadex.android.horizoncall.CallManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Boot as Android delivers it: the service started, it schedules the keep-alive alarm, and the alarm wakes AppService. */
@RunWith(RobolectricTestRunner.class)
public class BootAlarmJobTest extends AppServerFixture
{
	/** The services started since the last look (the library's own receivers start its services too). */
	static List<String> Started(Application app)
	{
		List<String> names = new ArrayList<String>();
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
			names.add(service.getComponent().getClassName());
		return names;
	}

	@Test
	public void bootStartsTheServiceWhichSchedulesTheAlarmThatWakesTheWork() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Provisioned("7700900501");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallManager.class.getName(), started.getComponent().getClassName());

		Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertTrue(Started(app).contains(AppService.class.getName()));
	}

	@Test
	public void anotherBroadcastOnlyReschedules() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		new AlarmReceiver().onReceive(app, new Intent("com.peltadex.android.horizoncall.AlarmReceiver"));

		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertFalse(Started(app).contains(AppService.class.getName()));
	}
}
