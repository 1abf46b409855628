package com.peltadex.android.horizoncall;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

/**
 * An IntentService that holds a partial wake lock from sendWakefulWork until doWakefulWork has
 * run, so the device stays awake for the work an alarm starts. AlarmReceiver receives the alarm
 * (an intent without action) and stores its time as "LastAlarm" in the preferences named after
 * this class.
 */
public abstract class AlarmService extends IntentService
{
	protected static final String LockName = AlarmService.class.getName() + ".Lock";
	protected static final String LastAlarm = "LastAlarm";
	private static PowerManager.WakeLock lockStatic = null;

	public interface AlarmListener
	{
		void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

		void sendWakefulWork(Context context);

		long getMaxAge();
	}

	public AlarmService(String name)
	{
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	protected static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LockName);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context context, Class<?> serviceClass)
	{
		getLock(context).acquire();
		context.startService(new Intent(context, serviceClass));
	}

	/**
	 * Schedules the alarms through the listener when forced, on the first run, or when the last
	 * alarm is older than the listener's maximum age (the alarms were lost, e.g. by a reboot).
	 */
	public static void scheduleAlarms(AlarmListener listener, Context context, boolean force)
	{
		scheduleAlarms(listener, context, force, AlarmReceiver.class);
	}

	/** As above, with the alarms delivered to the given receiver (the library has its own). */
	public static void scheduleAlarms(AlarmListener listener, Context context, boolean force, Class<?> receiver)
	{
		SharedPreferences prefs = context.getSharedPreferences(AlarmService.class.getName(), Context.MODE_PRIVATE);
		long lastAlarm = prefs.getLong(LastAlarm, 0);

		if (lastAlarm == 0 || force || (System.currentTimeMillis() > lastAlarm && System.currentTimeMillis() - lastAlarm > listener.getMaxAge()))
		{
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, receiver);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			listener.scheduleAlarms(mgr, pi, context);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A restarted service redelivers its intent without a lock taken by sendWakefulWork.
		PowerManager.WakeLock lock = getLock(getApplicationContext());
		if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0)
		{
			lock.acquire();
		}
		super.onStartCommand(intent, flags, startId);
		return START_REDELIVER_INTENT;
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			PowerManager.WakeLock lock = getLock(getApplicationContext());
			if (lock.isHeld())
			{
				lock.release();
			}
		}
	}
}
