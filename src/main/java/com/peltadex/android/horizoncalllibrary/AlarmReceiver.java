package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = AlarmReceiver.class.getName();

	private CallType.AlarmHandler createHandler(Context context) {
		CallType.AlarmHandler handler = new BaseActivityTask();

		return handler;
	}

	@Override
	public void onReceive(Context localContext, Intent intent) {
		CallType.AlarmHandler handler = createHandler(localContext);
		Session.logDebug(TAG,"Running AlarmReceiver");
        if (handler != null) {
    		if (intent.getAction() == null) {
    			localContext.getSharedPreferences("com.example.android.voiceapp.AlarmService", 0).edit().putLong("LastAlarm", System.currentTimeMillis()).commit();
    			handler.handleAlarm(localContext);
    		}
    		else {
    			CallType.scheduleAlarms(handler, localContext, true);
    		}
        }
	}

}
