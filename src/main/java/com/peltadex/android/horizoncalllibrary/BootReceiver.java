package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try 
		{
			Session.logDebug("Booter", "Resetting licence check");
			Settings2.putBoolean(SettingKey.LicenceCheckSuccessful, false);
			context.startService(new Intent(context, CallManager.class));
		} 
		catch(Exception e)
		{
			Session.logError("BootReceiver", "Exception", e);
		}
	}
}
