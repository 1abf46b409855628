package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings (the online toggle taking the app off and on the router, Login pressed while on it, the caller IDs listed) and More (country and area code, the GPS position). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends AppServerFixture
{
	ServiceController<CallManager> service;

	@After
	public void stopService()
	{
		if (service != null)
			service.destroy();
	}

	Callable<Boolean> Registered(final long ext, final boolean registered)
	{
		return new Callable<Boolean>()
		{
			public Boolean call()
			{
				return OtherUser.Registered(server, ext) == registered && (ServerHub.userInfo.GetUserStatus() == UserStatus.Registered) == registered;
			}
		};
	}

	@Test
	public void theOnlineToggleTakesTheAppOffAndOnTheRouter() throws Exception
	{
		final long me = Provisioned("7700900501");
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
		assertTrue(Await(Registered(me, true)));
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(SettingsActivity.toggleButtonOnline.isChecked());
		// The caller IDs the router gives the account, listed to choose from
		assertEquals(String.valueOf(me), SettingsActivity.spinnerCallerIDs.getAdapter().getItem(0));

		SettingsActivity.toggleButtonOnline.performClick();
		assertTrue(Await(Registered(me, false)));
		assertFalse(Preferences.getBoolean(Preference.AutoRegister));

		SettingsActivity.toggleButtonOnline.performClick();
		assertTrue(Await(Registered(me, true)));
		assertEquals(settings.getString(R.string.Text_Registered), SettingsActivity.textViewUserStatus.getText().toString());

		// Login pressed while registered: registered again under the new login, the balance it gave shown
		OtherUser.SpendCredit(server, me);
		settings.findViewById(R.id.buttonLogin).performClick();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return Registered(me, true).call() && "0.00".equals(SettingsActivity.textViewBalanceValue.getText().toString())
						&& settings.getString(R.string.Text_Registered).equals(SettingsActivity.textViewUserStatus.getText().toString());
			}
		}));
	}

	ActivityController<MoreActivity> More() throws Exception
	{
		Provisioned("7700900502");
		Robolectric.buildActivity(MainActivity.class).setup();
		return Robolectric.buildActivity(MoreActivity.class).setup();
	}

	@Test
	public void theAreaCodeIsSetAndDialledWithAndThePositionFetched() throws Exception
	{
		ActivityController<MoreActivity> more = More();
		more.get().findViewById(R.id.tableRowCountryCode).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextValue)).setText("1");
		((EditText) dialog.findViewById(R.id.editTextValue2)).setText("202");
		dialog.findViewById(R.id.buttonConfirm).performClick();

		assertEquals("202", MoreActivity.textViewAreaCode.getText().toString());
		assertEquals("0012025550123", ServerHub.callDetails.ApplyDiallingRules("5550123"));

		GpsFix(more.get(), true, 51.5074, -0.1278);
		more.get().findViewById(R.id.tableRowGPS).performClick();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return "51.51".equals(MoreActivity.textViewGPSLatitude.getText().toString());
			}
		}));
		more.pause();
		assertEquals(51.51f, Preferences.getFloat(Preference.GPSLatitude), 0.001f);
		assertEquals(-0.13f, Preferences.getFloat(Preference.GPSLongitude), 0.001f);
	}

	@Test
	public void withTheGpsOffTheUserIsAskedToTurnItOn() throws Exception
	{
		ActivityController<MoreActivity> more = More();
		LocationManager locations = (LocationManager) more.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		more.get().findViewById(R.id.tableRowGPS).performClick();
		ShadowLooper.idleMainLooper();
		Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ShadowAlertDialog.getLatestDialog().findViewById(R.id.textViewMessage) != null;
			}
		});

		TextView message = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textViewMessage);
		assertEquals(more.get().getString(R.string.Text_Turn_On_GPS), message.getText().toString());
	}
}
