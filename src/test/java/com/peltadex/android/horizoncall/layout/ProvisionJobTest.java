package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Provisioning as the user does it after registering: the app started, the code from the SMS typed, credentials saved, the main screen started. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionJobTest extends AppServerFixture
{
	ProvisioningActivity Enter(String token) throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();
		activity.editTextToken.setText(token);
		activity.buttonLetsStart.performClick();
		ShadowLooper.idleMainLooper();
		String url = shadowOf(activity.webView).getLastLoadedUrl();
		((ProvisioningActivity.LoadListener) shadowOf(activity.webView).getJavascriptInterface("HTMLOUT")).processHTML(Page(url));
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void theCodeFromTheSmsSavesCredentialsAndOpensTheMainScreen() throws Exception
	{
		Page("https://127.0.0.1/quick_register?cli=7700900123&pf=44&lang=en_GB");
		List<String> sms = server.GetSms("447700900123");
		ProvisioningActivity activity = Enter(sms.get(0).replaceFirst(".*webtoken=", ""));

		assertEquals(447700900123L, Preferences.getLong(Preference.UserExt));
		assertEquals(server.basePort, Preferences.getInt(Preference.BasePort));
		assertTrue(Preferences.getString(Preference.TerminalID).length() > 0);
		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(2, main.getIntExtra("EXTRA_GO_TO_TAB", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theCodeTheSmsLinkHandsOverIsActivatedAtOnce() throws Exception
	{
		Page("https://127.0.0.1/quick_register?cli=7700900124&pf=44&lang=en_GB");
		String token = server.GetSms("447700900124").get(0).replaceFirst(".*webtoken=", "");
		Robolectric.buildActivity(MainActivity.class).setup();
		ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class, new Intent().putExtra(MainActivity.EXTRA_TOKEN, token)).setup().get();
		ShadowLooper.idleMainLooper();
		String url = shadowOf(activity.webView).getLastLoadedUrl();
		((ProvisioningActivity.LoadListener) shadowOf(activity.webView).getJavascriptInterface("HTMLOUT")).processHTML(Page(url));
		ShadowLooper.idleMainLooper();

		assertEquals(447700900124L, Preferences.getLong(Preference.UserExt));
		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
	}

	@Test
	public void aNewerCodeHandedOverToTheOpenScreenIsTheOneActivated() throws Exception
	{
		Page("https://127.0.0.1/quick_register?cli=7700900125&pf=44&lang=en_GB");
		Page("https://127.0.0.1/quick_register?cli=7700900126&pf=44&lang=en_GB");
		String newer = server.GetSms("447700900126").get(0).replaceFirst(".*webtoken=", "");
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<ProvisioningActivity> screen = Robolectric.buildActivity(ProvisioningActivity.class,
				new Intent().putExtra(MainActivity.EXTRA_TOKEN, server.GetSms("447700900125").get(0).replaceFirst(".*webtoken=", ""))).setup();
		screen.pause().newIntent(new Intent().putExtra(MainActivity.EXTRA_TOKEN, newer)).resume(); // a second link, the screen still open
		ShadowLooper.idleMainLooper();
		String url = shadowOf(screen.get().webView).getLastLoadedUrl();
		((ProvisioningActivity.LoadListener) shadowOf(screen.get().webView).getJavascriptInterface("HTMLOUT")).processHTML(Page(url));
		ShadowLooper.idleMainLooper();

		assertEquals(447700900126L, Preferences.getLong(Preference.UserExt));
	}

	@Test
	public void aWrongCodeIsRefused() throws Exception
	{
		ProvisioningActivity activity = Enter("NOSUCHCODE");

		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.Error_Invalid_Token), ((TextView) refusal.findViewById(R.id.textViewMessage)).getText().toString());
	}
}
