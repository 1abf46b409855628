package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.VoucherTopUpActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A registered user tops up with a voucher; an unknown voucher is refused and adds nothing. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTopUpTest extends RestJobFixture
{
	private static void send(VoucherTopUpActivity screen, String code) throws Exception
	{
		((EditText) screen.findViewById(R.id.editTextVoucherCode)).setText(code);
		screen.findViewById(R.id.buttonSendVoucher).performClick();
		settle();
	}

	@Test
	public void aVoucherAddsItsValueAndAnUnknownOneIsRefused() throws Exception
	{
		Use(Provision("447700900411"));
		open(AppContext.class);
		VoucherTopUpActivity screen = open(VoucherTopUpActivity.class);
		float before = AppSettings.current.getCreditBalance();

		send(screen, "123456789012");
		assertEquals(before, AppSettings.current.getCreditBalance(), 0.001);

		String voucher = Post("/vouchers?value=500", "").trim();
		send(screen, voucher);
		assertEquals(before + 5, AppSettings.current.getCreditBalance(), 0.001);
		assertEquals(AppSettings.current.getBalanceText(),
				((TextView) screen.findViewById(R.id.textViewCurrentBalanceAmount)).getText().toString());
	}
}
