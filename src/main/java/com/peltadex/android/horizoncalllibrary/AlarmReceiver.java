package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncall.AlarmService;
import com.peltadex.android.horizoncall.AppListener;

public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = AlarmReceiver.class.getName();

	private AlarmService.AlarmListener createHandler(Context context) {
		AlarmService.AlarmListener handler = new AppListener(AppService.class);

		return handler;
	}

	@Override
	public void onReceive(Context localContext, Intent intent) {
		AlarmService.AlarmListener handler = createHandler(localContext);
		Session.logDebug(TAG,"Running AlarmReceiver");
        if (handler != null) {
    		if (intent.getAction() == null) {
    			localContext.getSharedPreferences(AlarmService.class.getName(), 0).edit().putLong("LastAlarm", System.currentTimeMillis()).commit();
    			handler.sendWakefulWork(localContext);
    		}
    		else {
    			AlarmService.scheduleAlarms(handler, localContext, true, AlarmReceiver.class);
    		}
        }
	}

}
