package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CashuTopupActivity;
import com.peltadex.android.horizoncalllibrary.layout.EcocashTopupActivity;
import com.peltadex.android.horizoncalllibrary.layout.SelectTopUpActivity;
import com.peltadex.android.horizoncalllibrary.layout.WebViewActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.network.Registrar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Top-ups paid on a page: Cashu (the payment page in the web view), Ecocash (the link by SMS) and the online top-up page. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTopUpTest extends RestJobFixture
{
	private long user;
	private SelectTopUpActivity chooser;

	@Before
	public void openTopUps() throws Exception
	{
		Use(Provision("447700900461"));
		user = Settings2.getLong(SettingKey.UserExt);
		Settings2.setBoolean(SettingKey.UsingPushNotifications, true); // registrations below are plain refreshes
		Settings2.setBoolean(SettingKey.AllowCashUTopUp, true);
		Settings2.setBoolean(SettingKey.AllowEcoCashTopUp, true);
		Settings2.setBoolean(SettingKey.AllowCustomerTopUp, true);
		Settings2.setString(SettingKey.CashuProducts, "c5:Top up 5:5,c0:Top up 0:0");
		Settings2.setString(SettingKey.EcoCashProducts, "e10:Top up 10:10");
		open(AppContext.class);
		chooser = open(SelectTopUpActivity.class);
	}

	/** The screen that one screen's button asks for, opened as Android opens it. */
	private <T extends Activity> T next(Activity from, int button, Class<T> screen)
	{
		if (button != 0)
			from.findViewById(button).performClick();
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		return open(screen);
	}

	/** What a browser gets for the page. */
	private static String fetch(String page, Map<String, String> headers) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private float balanceAfterRefresh()
	{
		Registrar.register(user, true, false, AnalyticsEvent.None);
		return AppSettings.current.getCreditBalance();
	}

	private static String shownMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString();
		dialog.findViewById(R.id.buttonConfirm).performClick();
		return text;
	}

	@Test
	public void aCashuTopUpIsPaidOnItsPageAndNoAmountIsRefused() throws Exception
	{
		float before = balanceAfterRefresh();
		Activity cashu = next(chooser, R.id.buttonCashu, CashuTopupActivity.class);
		cashu.findViewById(R.id.buttonDenom2).performClick();
		settle();
		assertEquals("The amount 0 can't be paid by cashu.", shownMessage());

		cashu.findViewById(R.id.buttonDenom1).performClick();
		settle();
		WebViewActivity web = next(cashu, 0, WebViewActivity.class);
		String payment = shadowOf((WebView) web.findViewById(R.id.webViewContent)).getLastLoadedUrl();
		assertTrue(payment, payment.contains("/pay?code="));
		assertTrue(fetch(payment, null).startsWith("Paid 5.00"));
		assertEquals(before + 5, balanceAfterRefresh(), 0.001);
	}

	@Test
	public void anEcocashTopUpIsPaidByTheLinkItsSmsBrings() throws Exception
	{
		float before = balanceAfterRefresh();
		Activity ecocash = next(chooser, R.id.buttonEcocash, EcocashTopupActivity.class);
		ecocash.findViewById(R.id.buttonDenom1).performClick();
		settle();
		assertTrue(shownMessage().startsWith("Confirm the payment of 10.00"));

		List<String> sms = app.GetSms(String.valueOf(user));
		fetch(sms.get(sms.size() - 1).replaceFirst(".*: ", ""), null);
		assertEquals(before + 10, balanceAfterRefresh(), 0.001);
	}

	@Test
	public void theOnlinePageOffersPaymentsForThisUser() throws Exception
	{
		float before = balanceAfterRefresh();
		WebViewActivity web = next(chooser, R.id.buttonCustomerTopup, WebViewActivity.class);
		WebView view = (WebView) web.findViewById(R.id.webViewContent);
		String page = fetch(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastAdditionalHttpHeaders());
		String link = page.replaceFirst("(?s).*?href=\"([^\"]+)\".*", "$1"); // the first amount: 5.00

		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link); // the user follows it
		assertEquals(link, shadowOf(view).getLastLoadedUrl());
		fetch(link, null);
		assertEquals(before + 5, balanceAfterRefresh(), 0.001);
	}
}
