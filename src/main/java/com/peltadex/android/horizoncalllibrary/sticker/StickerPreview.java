/*
 * Requests the preview of one sticker set and keeps the returned sticker id and image string in
 * fields.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPreview extends JsonRequestTask {

	protected String stickerId;
	protected String stickerSetId;
	protected String image;
	
	
	public StickerPreview(Activity a, String stickerSetId, boolean signRequest) {
		super(a, signRequest);

		this.stickerSetId = stickerSetId;

	}



	@Override
	protected int parseJsonArray(JSONArray ja) {


		// Array responses are not parsed and report -1, whereas an object response reports 0.
		return -1;
	}

	@Override
	protected String getEndpoint() {

		StringBuilder b = new StringBuilder(super.buildRequestPath());

		b.append("/stickerSetid/")
			.append(stickerSetId);

		// The signature covers the path up to the set id plus a trailing slash, and "/preview"
		// follows it.
		b.append(signaturePath + signRequest(b.toString() + "/"));
		b.append("/").append("preview");

		return b.toString();
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {

		stickerId = jo.getString("id");
		
		image  = jo.getString("image");

		return 0;
	}

}
