package com.peltadex.android.horizoncalllibrary.store;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.sticker.StickerReadOne;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one store image (a banner, a set's preview or thumbnail) by its end point, the set id
 * followed by the image's name, and keeps it like any sticker of the set.
 */
public class BannerImageRequest extends StickerReadOne {

	protected String endPoint;

	public BannerImageRequest(Activity act, String ep, boolean showProgress) {
		super(act, ep, showProgress);
		endPoint = ep;
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		return parseResponse(jo);
	}

	protected int parseResponse(JSONObject jo) throws JSONException {
		return super.parseJsonObject(jo);
	}
}
