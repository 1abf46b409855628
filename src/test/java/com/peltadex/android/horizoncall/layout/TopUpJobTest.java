package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.stubserver.LibraryServer;
import com.peltadex.android.horizoncalllibrary.layout.SelectTopUpActivity;
import com.peltadex.android.horizoncalllibrary.layout.VoucherTopUpActivity;

import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's top-up: the library's screen shows the app user's balance, and a voucher tops up the account the app's next sync reads. */
@RunWith(RobolectricTestRunner.class)
public class TopUpJobTest extends AppServerFixture
{
	LibraryServer library;
	SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();

	{
		httpsPort = 8443; // the library's top-up request goes to activation_port
	}

	@After
	public void stopLibrary()
	{
		library.Stop();
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
	}

	@Test
	public void theTopUpShowsTheBalanceAndAVoucherRaisesIt() throws Exception
	{
		library = new LibraryServer(server, server.basePort + 6, server.basePort + 8);
		library.Start();
		System.setProperty("horizon.rest.user", "test");
		System.setProperty("horizon.rest.password", "topup");
		HttpsURLConnection.setDefaultSSLSocketFactory(StandInTrust().getSocketFactory()); // the library's requests, as the real server is trusted
		Provisioned("7700900601");
		Preferences.setBoolean(Preference.SendSyncPacket, true); // the activation reply's sync flag, as ProvisioningActivity saves it
		Login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.linearLayoutOptionTopUp).performClick();
		SelectTopUpActivity select = Robolectric.buildActivity(SelectTopUpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Intent voucherScreen = shadowOf(select).getNextStartedActivity(); // the one top-up the app's server takes, opened at once
		final VoucherTopUpActivity topUp = Robolectric.buildActivity(VoucherTopUpActivity.class, voucherScreen).setup().get();
		final TextView balance = (TextView) topUp.findViewById(R.id.textViewCurrentBalanceAmount);
		assertEquals("5.00", balance.getText().toString());

		String voucher = Page("https://127.0.0.1/vouchers?value=250").replaceAll("<[^>]*>", "").trim();
		((EditText) topUp.findViewById(R.id.editTextVoucherCode)).setText(voucher);
		topUp.findViewById(R.id.buttonSendVoucher).performClick();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return "7.50".equals(balance.getText().toString());
			}
		}));

		Robolectric.buildActivity(SettingsActivity.class).setup().get().buttonSync.performClick();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ServerHub.userInfo.GetCreditBalance() == 7.5f;
			}
		}));
	}
}
