/*
 * Starts the CallManager service for every broadcast this receiver gets, whatever the action. Any
 * exception thrown while starting it is logged and does not leave onReceive.
 */
package com.peltadex.android.horizoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent startup = null;

		try {

			startup = new Intent(context, CallManager.class);
			context.startService(startup);

		} catch (Exception ex) {
			Session.logMessage(BootReceiver.class.getSimpleName(), "Exception",ex);
		}

	}

}
