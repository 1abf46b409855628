package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The link in the activation SMS, opened while the app runs: MainActivity hands its token to ProvisioningActivity, which activates the number it names. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningLinkJobTest extends AppServerFixture
{
	@Test
	public void theSmsLinkProvisionsItsNumber() throws Exception
	{
		Provisioned("7700900901");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The same user on a new number: its activation SMS
		Page("https://127.0.0.1/quick_register?cli=7700900902&pf=44&lang=en_GB");
		List<String> sms = server.GetSms("447700900902");
		String link = sms.get(0).substring(sms.get(0).indexOf("horizoncall://"));

		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		Intent provisioning = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
		ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class, provisioning).setup().get();
		ShadowLooper.idleMainLooper();
		((ProvisioningActivity.LoadListener) shadowOf(activity.webView).getJavascriptInterface("HTMLOUT")).processHTML(Page(shadowOf(activity.webView).getLastLoadedUrl()));

		assertEquals(447700900902L, Preferences.getLong(Preference.UserExt));
	}
}
