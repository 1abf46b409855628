/*
 * Downloads a whole sticker set with its stickers. The set is rebuilt from its separate fields,
 * saved through Session and marked in Session with state true. Each entry of "stickers" is then
 * parsed into a Sticker, and its image is saved through StoragePaths under the set id and suffix.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSetReadAll extends JsonRequestTask {

	private final String tag = StickerSetReadAll.class.getName();
	protected String stickerSetId;

	public StickerSetReadAll(Activity a, String stickerSetId, boolean signRequest) {
		super(a, signRequest);

		this.stickerSetId = stickerSetId;

	}

	@Override
	protected int parseJsonArray(JSONArray ja) {

		return 0;
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {

		String setId = jo.getString("setid");
		String setName = jo.getString("setname");
		String description = jo.getString("description");
		String titleGraphicId = jo.getString("titlegraphicid");
		String tabGraphicId = jo.getString("tabgraphicid");
		int rank = jo.getInt("rank");
		String dateCreated = jo.getString("datecreated");
		String dateUpdated = jo.getString("dateupdated");
		String tandc = jo.getString("tandc");
		double previousPrice = jo.getDouble("previousprice");
		String category = jo.getString("category");
		String price = jo.getString("price");
		String currencySymbol = jo.getString("currencysymbol");
		String currencyCode = jo.getString("currencycode");
		boolean owned = "1".equals(jo.getString("owned"));

		// The field constructor keeps the graphic ids unstripped and leaves stickerCount 0, and
		// the saved json comes from toJson, which has no stickers array.
		StickerSet stickerSet = new StickerSet(setId, 
				setName, 
				description, 
				titleGraphicId, 
				tabGraphicId, 
				rank, 
				dateCreated, 
				dateUpdated, 
				tandc, 
				previousPrice, 
				category, 
				price, 
				currencySymbol, 
				currencyCode, 
				owned);

		Session.saveStickerSet(stickerSet.getSetId(), stickerSet.getJson(), stickerSet.isOwned());
		
		// Both Session calls run before the stickers are read, so a missing stickers array or a
		// bad entry throws after the set has already been saved.
		Session.setStickerSetState(stickerSet.getSetId(), true, null);

		JSONArray stickers = jo.getJSONArray("stickers");

		for (int i = 0; i < stickers.length(); i++) {

			JSONObject so = stickers.getJSONObject(i);

			String json = so.toString();
			
			Sticker thisRead = new Sticker(setId, json);

			// Each sticker id must have at least nine characters, or getSuffix throws.
			String suffix = Sticker.getSuffix(thisRead.getId());
			
			// setId here is the value from the response and is not lowercased, while the Sticker
			// lowercases its own copy.
			StoragePaths.saveStickerImage(activity, thisRead, setId, suffix);
		}

		return 0;
	}

	@Override
	protected String getEndpoint() {

		String result = super.buildRequestPath();
		StringBuilder b = new StringBuilder(result);

		b.append("/stickersetid/")
				.append(stickerSetId);

		b.append(signaturePath + signRequest(b.toString() + "/"));
		b.append("/").append("readall");

		return b.toString();
	}

}
