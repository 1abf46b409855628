package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.BootReceiver;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** After a reboot the library's receiver asks for the licence again and starts its call service. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest
{
	@Test
	public void bootResetsTheLicenceCheckAndStartsTheCallService()
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings2.putBoolean(SettingKey.LicenceCheckSuccessful, true);
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
		ShadowLooper.idleMainLooper();

		assertFalse(Settings2.getBoolean(SettingKey.LicenceCheckSuccessful));
		boolean started = false;
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			started |= i.getComponent().getClassName().equals(CallManager.class.getName());
		assertTrue(started);
	}

	@Test
	public void theCallServiceStartedAgainWatchesTheContactsOnceAndNotAfterItEnds()
	{
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<CallManager> manager = Robolectric.buildService(CallManager.class).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
		manager.destroy();
		CallManager.socketTask = null;
		assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
	}
}
