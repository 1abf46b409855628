/*
 * Requests the sticker headers for a filter and expects one object holding "banners" and
 * "stickersets". Each set entry becomes a StickerSet, is saved through Session with its JSON and
 * owned flag, and is collected in stickerSetList.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerHeaders extends JsonRequestTask {

	protected JSONArray banners;
	protected JSONArray stickerSets;
	protected ArrayList<StickerSet> stickerSetList = new ArrayList<StickerSet>();

	protected String filter;
	public StickerHeaders(Activity a, String filter, boolean signRequest) {
		super(a, signRequest);

		responseUsesArray = false;
		this.filter = filter;
	}

	@Override
	protected int parseJsonArray(JSONArray ja) throws JSONException {

		// An array response is handled element by element, so banners and stickerSets end up
		// holding the last object's arrays while stickerSetList keeps every set.
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			
			parseJsonObject(jo);

		}
			
		
		return 0;
	}

	@Override
	protected String getEndpoint() {

		StringBuilder b = new StringBuilder(super.buildRequestPath());

		b.append("/filter/").append(filter);
		
		// The signature covers the path through the filter plus a trailing slash, and "/headers"
		// is appended after it.
		b.append(signaturePath + signRequest(b.toString() + "/"));
		b.append("/").append("headers");

		return b.toString();
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {

		banners = jo.getJSONArray("banners");
		stickerSets = jo.getJSONArray("stickersets");

		for (int i = 0; i < stickerSets.length(); i++) {

			JSONObject so = stickerSets.getJSONObject(i);

			StickerSet stickerSet = new StickerSet(so);
			
			Session.saveStickerSet(stickerSet.getSetId(), stickerSet.getJson(), stickerSet.isOwned());
			
	    	stickerSetList.add(stickerSet);		
		}
		
		return 0;
	}

}
