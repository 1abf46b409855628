/*
 * Does the wakeful work for each alarm: it asks CallManager whether the registration thread is
 * running and logs a false result. A static flag records whether the service has been started and
 * not yet destroyed.
 */
package com.peltadex.android.horizoncall;

import android.content.Intent;

public class AppService extends AlarmService {
	public static final String logTag = AppService.class.getName();

	/**
	 * Set on every start command and cleared in onDestroy.
	 */
	public static boolean IsStarted=false;
	
	public AppService() {
		super("AppService");
	}
	
	@Override
	protected void doWakefulWork(Intent intent) {
		boolean result;
		try{
			result=CallManager.CheckRegisterThreadStatus();
			if(!result)
			{
				Session.logMessage(logTag, "RegisterThread was down. Restarting...");
			}
		}catch(Exception ex)
		{
			// The exception is logged and does not propagate out of doWakefulWork.
			Session.logMessage(logTag, "Exception during Ping()", ex);
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		IsStarted=true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		IsStarted=false;
		super.onDestroy();
	}

	
}
