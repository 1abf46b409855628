package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Registration as the user does it: licence agreed, country chosen, number typed, the registration page's answer shown. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest extends AppServerFixture
{
	RegisterActivity Start()
	{
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
		assertTrue(Preferences.getBoolean(Preference.AcceptEULA));
		activity.spinnerCountry.setSelection(activity.countryIsoList.indexOf("GB"));
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void aNumberIsRegisteredAndThePagesAnswerShown() throws Exception
	{
		RegisterActivity activity = Start();
		activity.editTextMobileNumber.setText("07700 900123");
		activity.buttonLetsStart.performClick();
		ShadowLooper.idleMainLooper();

		String url = shadowOf(activity.webView).getLastLoadedUrl();
		((RegisterActivity.LoadListener) shadowOf(activity.webView).getJavascriptInterface("HTMLOUT")).processHTML(Page(url));
		ShadowLooper.idleMainLooper();

		assertEquals(44, Preferences.getInt(Preference.CountryCode));
		assertEquals(1, server.GetSms("447700900123").size());
		AlertDialog answer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(answer.isShowing());
		assertEquals("An activation code has been sent by SMS to +447700900123.", ((TextView) shadowOf(answer).getView()).getText().toString());
	}

	@Test
	public void anEmptyNumberSendsNothing()
	{
		RegisterActivity activity = Start();
		activity.editTextMobileNumber.setText("");
		activity.buttonLetsStart.performClick();
		ShadowLooper.idleMainLooper();

		assertNull(shadowOf(activity.webView).getLastLoadedUrl());
	}
}
