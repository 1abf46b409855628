package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPurchasesActivityTest
{
	@Before
	public void setUp()
	{
		Session.init(RuntimeEnvironment.getApplication());
		// The Play billing service the activity binds to: the stand-in answers for it.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
	}

	@Test
	public void aPurchaseWithoutPlayEndsUnpaidWithNothingPending() throws Exception
	{
		Settings2.setString(SettingKey.GoogleItemIDs, "units_100,units_500");
		Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
		Settings2.setBoolean(SettingKey.HasUnconsumedPurchases, true);

		GoogleInAppPurchasesActivity activity = Robolectric.buildActivity(GoogleInAppPurchasesActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Nothing owned, so the products are asked for; none is offered.
		ListView products = (ListView) activity.findViewById(R.id.listViewProducts);
		assertSame(activity.findViewById(R.id.textViewEmpty), products.getEmptyView());

		activity.purchaseSku("units_100");

		// No buy intent: the owned purchases are checked instead, there are none, and the screen closes.
		assertTrue(activity.isFinishing());
		assertFalse(Settings2.getBoolean(SettingKey.HasPendingGooglePurchases));
		assertFalse(Settings2.getBoolean(SettingKey.HasUnconsumedPurchases));
	}
}
