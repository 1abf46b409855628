package com.peltadex.android.horizoncalllibrary.store;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.sticker.StickerPreview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the preview picture of a sticker set; imageBase64 holds it once read.
 */
public class PreviewImageRequest extends StickerPreview {

	protected String imageBase64;

	public PreviewImageRequest(Activity act, String ep, boolean showProgress) {
		super(act, ep, showProgress);
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		return parseResponse(jo);
	}

	protected int parseResponse(JSONObject jo) throws JSONException {
		int result = super.parseJsonObject(jo);
		imageBase64 = image;
		return result;
	}
}
