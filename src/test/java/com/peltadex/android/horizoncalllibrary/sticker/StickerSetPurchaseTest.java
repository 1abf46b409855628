package com.peltadex.android.horizoncalllibrary.sticker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.peltadex.android.horizoncall.stubserver.LibraryServerFixture;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sticker store's list and purchase against the stand-in's JSON API. */
@RunWith(RobolectricTestRunner.class)
public class StickerSetPurchaseTest extends LibraryServerFixture
{
	static class PaidSets extends StickerHeaders
	{
		PaidSets(Activity activity, String host)
		{
			super(activity, "paid", true);
			mediaServerHost = host;
		}

		List<StickerSet> fetch()
		{
			assertEquals(0, performRequest());
			return stickerSetList;
		}
	}

	static class Buy extends StickerSetPurchase
	{
		Buy(Activity activity, String host, String setId)
		{
			super(activity, setId, true);
			mediaServerHost = host;
		}

		double balanceAfter()
		{
			assertEquals(0, performRequest());
			assertEquals(200, code);
			return creditBalance;
		}
	}

	@Test
	public void buyingAStickerSetLowersTheCreditByItsPrice() throws Exception
	{
		JSONObject user = Provision("447700900101");
		Use(user);
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		String host = "127.0.0.1:" + library.mediaPort;

		StickerSet set = new PaidSets(activity, host).fetch().get(0);
		double balance = new Buy(activity, host, set.getSetId()).balanceAfter();

		assertEquals(user.getInt("CreditBalance") / 100.0 - Double.parseDouble(set.getPrice()), balance, 0.001);
	}
}
