/*
 * Handles alarm broadcasts for AppListener. An intent with no action counts as a scheduled alarm:
 * its time is stored and wakeful work is sent. Any intent that has an action reschedules the
 * alarms through AlarmService.
 */
package com.peltadex.android.horizoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmService.AlarmListener listener = getListener(context);
		if (listener != null) {
			if (intent.getAction() == null) {
				SharedPreferences prefs = context.getSharedPreferences(AlarmService.class.getName(), Context.MODE_PRIVATE);
				// commit writes synchronously, so LastAlarm is saved before the work is sent.
				prefs.edit().putLong("LastAlarm", System.currentTimeMillis()).commit();
				listener.sendWakefulWork(context);
			} else {
				AlarmService.scheduleAlarms(listener, context, true);
			}
		}
	}

	private AlarmService.AlarmListener getListener(Context context) {
		return new AppListener();
	}
}
