package com.peltadex.android.horizoncalllibrary.store;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.sticker.StickerSetReadAll;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads all the stickers of a set for its id and saves them.
 */
public class SetMediaRequest extends StickerSetReadAll {

	protected String setId;

	public SetMediaRequest(Activity act, String ep, boolean showProgress) {
		super(act, ep, showProgress);
		setId = ep;
	}

	protected String getPath() {
		return getEndpoint();
	}

	@Override
	protected int sendRequest() throws Exception {
		return downloadMedia();
	}

	protected int downloadMedia() throws Exception {
		return super.sendRequest();
	}

	protected int parseData(String data) throws JSONException {
		return parseResponse(data);
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		return parseResponse(jo);
	}

	protected int parseResponse(JSONObject jo) throws JSONException {
		return super.parseJsonObject(jo);
	}
}
