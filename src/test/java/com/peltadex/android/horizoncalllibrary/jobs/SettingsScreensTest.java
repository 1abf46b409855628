package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MoreActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsCallActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsMainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsPrivacyActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsRecordingActivity;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The call, privacy and recording settings, opened from the settings page; what they save is what the library then uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends RestJobFixture
{
	/** Taps the settings page's row and opens the screen it asks for, as Android would. */
	private <T extends Activity> ActivityController<T> fromSettings(int row, Class<T> screen)
	{
		open(AppContext.class);
		SettingsMainActivity settings = open(SettingsMainActivity.class);
		settings.findViewById(row).performClick();
		assertEquals(screen.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		return Robolectric.buildActivity(screen).setup();
	}

	@Test
	public void aCountryCodeSetForCallsFormatsNationalNumbersAndABadOneIsIgnored()
	{
		Settings2.setInt(SettingKey.CountryCode, 0);
		ActivityController<SettingsCallActivity> call = fromSettings(R.id.tableRowCallSettings, SettingsCallActivity.class);
		((EditText) call.get().findViewById(R.id.editTextCountryCode)).setText("44");
		call.pause().stop().destroy(); // saved as the screen is left
		assertEquals(447700900123L, Session.normalizeNumber(7700900123L));

		call = Robolectric.buildActivity(SettingsCallActivity.class).setup();
		assertEquals("44", ((EditText) call.get().findViewById(R.id.editTextCountryCode)).getText().toString());
		((EditText) call.get().findViewById(R.id.editTextCountryCode)).setText("4x");
		call.pause().stop().destroy();
		assertEquals(44, Settings2.getInt(SettingKey.CountryCode));
	}

	@Test
	public void aCountryCodeTypedForCallsOutlivesAPauseOfTheScreen()
	{
		Settings2.setInt(SettingKey.CountryCode, 0);
		ActivityController<SettingsCallActivity> call = fromSettings(R.id.tableRowCallSettings, SettingsCallActivity.class);
		((EditText) call.get().findViewById(R.id.editTextCountryCode)).setText("44");
		call.pause().resume(); // the screen turned off and on again
		assertEquals("44", ((EditText) call.get().findViewById(R.id.editTextCountryCode)).getText().toString());
		call.pause().stop().destroy();
	}

	@Test
	public void turningPreviewsOffHidesAMessageInItsNotification()
	{
		Settings2.setBoolean(SettingKey.ShowMessagePreview, true);
		ActivityController<SettingsPrivacyActivity> privacy = fromSettings(R.id.tableRowPrivacySettings, SettingsPrivacyActivity.class);
		ToggleButton preview = (ToggleButton) privacy.get().findViewById(R.id.toggleButtonShowMessagePreview);
		assertEquals(true, preview.isChecked());
		preview.performClick();
		privacy.pause().stop().destroy();

		Context context = RuntimeEnvironment.getApplication();
		NotificationHelper.showMessageNotification(context, "447700900451", "See you at noon", "1");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
		assertEquals(context.getString(R.string.Text_New_Message), shadowOf(shown).getContentText());
	}

	@Test
	public void aRecordedCallIsListed()
	{
		Settings2.setBoolean(SettingKey.RecordingEnabled, true);
		new File(StoragePaths.recordingsPath + "447700900452_20261217_0900").mkdirs(); // a call's folder, as calls are recorded
		ActivityController<SettingsRecordingActivity> recordings = fromSettings(R.id.tableRowRecordings, SettingsRecordingActivity.class);
		ListView list = (ListView) recordings.get().findViewById(R.id.listViewRecordings);
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("447700900452", ((TextView) row.findViewById(R.id.textViewDisplayName)).getText().toString());
		assertEquals("20261217 0900", ((TextView) row.findViewById(R.id.textViewDateTime)).getText().toString());
		recordings.pause().stop().destroy();
	}

	@Test
	public void echoCancellationTurnedOnInTheMoreSettingsStaysOn()
	{
		Settings2.setBoolean(SettingKey.EchoCancel, false);
		bindCallManager(); // the screen binds it
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		more.get().findViewById(R.id.toggleButtonEchoCancel).performClick();
		more.pause().stop().destroy();
		assertEquals(true, Settings2.getBoolean(SettingKey.EchoCancel));

		more = Robolectric.buildActivity(MoreActivity.class).setup();
		assertEquals(true, ((ToggleButton) more.get().findViewById(R.id.toggleButtonEchoCancel)).isChecked());
		more.pause().stop().destroy();
	}
}
