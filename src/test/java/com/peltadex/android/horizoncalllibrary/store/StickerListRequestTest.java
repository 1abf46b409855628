package com.peltadex.android.horizoncalllibrary.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.sticker.StickerSet;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerListRequestTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		Session.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static String set(String id, String name, String created, String price, String owned, String extra)
	{
		return "{\"setid\":\"" + id + "\",\"setname\":\"" + name + "\",\"description\":\"d\",\"titlegraphicid\":\"" + id
				+ "F01\",\"rank\":1,\"datecreated\":\"" + created + "\",\"dateupdated\":\"" + created
				+ "\",\"tandc\":\"\",\"previousprice\":0,\"category\":\"fun\",\"price\":\"" + price
				+ "\",\"currencysymbol\":\"$\",\"currencycode\":\"USD\",\"owned\":\"" + owned + "\"" + extra + "}";
	}

	@Test
	public void aHeadersReplyGivesTheSetsNewestFirstEachSavedWithItsOwnership() throws Exception
	{
		String reply = "{\"banners\":[{\"setid\":\"abc123\",\"bannergraphicid\":\"abc123000\"}],\"stickersets\":["
				+ set("abc123", "Cats", "01/02/2020 10:00:00.000", "0", "1",
						",\"tabgraphicid\":\"abc123FFE\",\"stickers\":[{\"id\":\"abc123001\"},{\"id\":\"abc123002\"}]")
				+ "," + set("def456", "Dogs", "03/02/2020 10:00:00.000", "0.99", "0", "") + "]}";

		StickerListRequest request = new StickerListRequest(activity, "free", false);
		request.parseResponse(new JSONObject(reply));

		assertEquals(2, request.sets.size());
		Collections.sort(request.sets);
		StickerSet dogs = request.sets.get(0);
		StickerSet cats = request.sets.get(1);
		assertEquals("Dogs", dogs.getName());
		assertFalse(dogs.isOwned());
		assertEquals("fff", dogs.getThumbnailName());
		assertEquals(0, dogs.getStickerCount());
		assertTrue(cats.isOwned());
		assertEquals("f01", cats.getPreviewName());
		assertEquals("ffe", cats.getThumbnailName());
		assertEquals(2, cats.getStickerCount());
		assertEquals(1, Session.getStickerSetPurchased("abc123"));
		assertEquals(0, Session.getStickerSetPurchased("def456"));
	}
}
