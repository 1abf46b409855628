package com.peltadex.android.horizoncalllibrary.stickers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sticker set header as the older sticker client names it: the store's StickerSet, with the
 * older constructor (numeric price, no tab graphic or currency) and getters.
 */
public class StickerSet extends com.peltadex.android.horizoncalllibrary.sticker.StickerSet
{
	public StickerSet(JSONObject jStickerSet) throws JSONException
	{
		super(jStickerSet);
	}

	public StickerSet(String id, String name, String description, String titleGraphicID, int rank,
			String dateCreated, String dateUpdated, String termsAndConditions, double previousPrice,
			String category, double price, boolean owned)
	{
		super(id, name, description, titleGraphicID, null, rank, dateCreated, dateUpdated,
				termsAndConditions, previousPrice, category, String.valueOf(price), null, null, owned);
	}

	public String GetID()
	{
		return getSetId();
	}

	public String GetJSON()
	{
		return getJson();
	}
}
