/*
 * Gives AlarmService the timing and target of the periodic wake-ups: a repeating five-minute alarm
 * and the service class that receives the wakeful work.
 */
package com.peltadex.android.horizoncall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

public class AppListener implements AlarmService.AlarmListener{

	/**
	 * 5*60*1000 = 300000 ms, five minutes. It is both the delay before the first alarm and the
	 * repeat period.
	 */
	protected static final long Interval = 5*60*1000;
	
	protected static final String logTag = AppListener.class.getName();

	/** The service each alarm wakes: the app's AppService, or the library's. */
	protected final Class<?> service;

	public AppListener() {
		this(AppService.class);
	}

	public AppListener(Class<?> service) {
		this.service = service;
	}

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime()+Interval,
                Interval, pi);
	}

	@Override
	public void sendWakefulWork(Context context) {
		Session.logMessage(logTag, "Sending Work:");
		AlarmService.sendWakefulWork(context, service);		
	}

	@Override
	public long getMaxAge() {
		// 2 * 300000 = 600000 ms, two alarm periods.
		return(Interval*2);
	}
	
}
