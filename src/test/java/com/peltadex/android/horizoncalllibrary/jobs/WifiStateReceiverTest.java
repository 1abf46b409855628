package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.WifiStateReveiver;
import com.peltadex.android.horizoncalllibrary.tasks.Rejoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A Wi-Fi change makes the library register again while a network is up, and not without one. */
@RunWith(RobolectricTestRunner.class)
public class WifiStateReceiverTest
{
	private static int callServiceStarts(Application app)
	{
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").setClass(app, WifiStateReveiver.class));
		ShadowLooper.idleMainLooper();
		int starts = 0;
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			starts += i.getComponent().getClassName().equals(CallManager.class.getName()) ? 1 : 0;
		return starts;
	}

	@Test
	public void aWifiChangeRegistersAgainOnlyWithANetwork()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(1, callServiceStarts(app));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, callServiceStarts(app));
	}

	@Test
	public void aNetworkChangeRejoinsAfterThePauseWithoutHoldingTheMainThread()
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings2.set(SettingKey.AlreadyConfigured, true);
		Settings2.putInt(SettingKey.RejoinPause, 2);
		ServiceController<CallManager> manager = Robolectric.buildService(CallManager.class).create().startCommand(0, 1);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(Rejoiner.isRejoining()); // the receiver has returned; the rejoin waits out the pause
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(Rejoiner.isRejoining());
		manager.destroy();
		CallManager.socketTask = null;
	}
}
