/*
 * Parses a banner entry and keeps its graphic id with the set id removed, lowercased: setid
 * "AB12CD" with "AB12CDF01" gives "f01".
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerBanner {

	protected String bannerGraphicId;	
	protected String setId;
	
	public StickerBanner(JSONObject jo) throws JSONException {
		
		setId = jo.getString("setid");

		bannerGraphicId = jo.getString("bannergraphicid");
		
		// The match is case-sensitive and is done before lowercasing.
		if (bannerGraphicId.contains(setId)) {
			bannerGraphicId = bannerGraphicId.replace(setId, "");
		}
		bannerGraphicId = bannerGraphicId.toLowerCase();
	
	}
	public String getSetId() {
		return setId;
	}
	
	public String getBannerGraphicId() {
		return bannerGraphicId;
	}

	public String getImageName() {
		return bannerGraphicId;
	}
}
