package com.peltadex.android.horizoncalllibrary;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.peltadex.android.horizoncall.AlarmService;

public class AppService extends AlarmService
{
	public static final String TAG = AppService.class.getName();
	static public boolean running = false;

	public AppService()
	{
		super(AppService.class.getSimpleName());
	}

	@Override
	protected void doWakefulWork(Intent intent)
	{
		try
		{
			if(!CallManager.isRegistrationRunning())
			{
				if(!Settings2.getBoolean(SettingKey.PushNotificationsEnabled))
				{
					Session.logDebug(TAG, "RegisterThread was down. Restarting...");

					CallManager.startRegistration();
				}
			}

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
			
			if(Settings2.getBoolean(SettingKey.IsLocalModeMessaging))
			{
				WakeLockManager.getInstance(pm).acquire();
			}
						
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Exception during Ping()", e);
		}
	}
	
	@Override
	public void onDestroy()
	{
		running = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		return super.onStartCommand(intent, flags, startId);
	}
}
