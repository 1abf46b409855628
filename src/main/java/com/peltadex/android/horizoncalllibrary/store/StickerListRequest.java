package com.peltadex.android.horizoncalllibrary.store;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.sticker.StickerHeaders;
import com.peltadex.android.horizoncalllibrary.sticker.StickerSet;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sticker store's list: the headers request for a filter ("free", ...), giving the banners and
 * the sets, each set saved as it is read.
 */
public class StickerListRequest extends StickerHeaders {

	protected ArrayList<StickerSet> sets;

	public StickerListRequest(Activity act, String ep, boolean showProgress) {
		super(act, ep, showProgress);
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		return parseResponse(jo);
	}

	protected int parseResponse(JSONObject jo) throws JSONException {
		int result = super.parseJsonObject(jo);
		sets = stickerSetList;
		return result;
	}
}
