package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.support.TabOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home's dialpad tab, with Google ads on, starts and stays shown when the ads answer "no ad". */
@RunWith(RobolectricTestRunner.class)
public class DialpadAdsTest
{
	@Test
	public void theDialpadTabWithAdsOnStartsWhenNoAdComes()
	{
		Settings2.setBoolean(SettingKey.ShowGoogleAds, true);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get(); // callers run on a screen
		AppContext.openTab(TabOrder.getInstance().getRecentsTab());
		Intent opened = shadowOf(screen).getNextStartedActivity();
		AppContext home = Robolectric.buildActivity(AppContext.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); // the banner and the native ad tell their listeners "no ad"

		Fragment dialpad = home.getFragmentManager().findFragmentByTag("DialpadFragment");
		assertTrue(dialpad.isResumed());
		assertFalse(home.isFinishing());
		assertNotNull(dialpad.getView().findViewById(R.id.relativeLayoutDialpad));
		assertEquals(android.view.View.GONE, dialpad.getView().findViewById(R.id.recentsBannerAd).getVisibility());
	}
}
