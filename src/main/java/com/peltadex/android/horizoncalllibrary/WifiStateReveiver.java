package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.layout.AppContext;

public class WifiStateReveiver extends BroadcastReceiver
{
	private static final String TAG = WifiStateReveiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Session.logDebug(TAG, "Wifi state change detected.");
		AppContext.resetConnection();
		AppContext.refreshConnectionStatus();
	}
}
