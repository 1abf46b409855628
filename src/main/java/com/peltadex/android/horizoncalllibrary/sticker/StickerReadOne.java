/*
 * Fetches one sticker by its full id. Its JSON is saved through Session under the id's prefix and
 * suffix, its image is saved through StoragePaths, and the messages screen is then refreshed.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerReadOne extends JsonRequestTask {

	protected String stickerId;

	public StickerReadOne(Activity a, String stickerId, boolean signRequest) {
		super(a, signRequest);

		this.stickerId = stickerId;

	}

	@Override
	protected int parseJsonArray(JSONArray ja) {


		return -1;
	}

	@Override
	protected String getEndpoint() {

		StringBuilder b = new StringBuilder(super.buildRequestPath());

		b.append("/stickerid/")
			.append(stickerId);

		// The signature covers the path up to the sticker id plus a trailing slash, and "/readone"
		// follows it.
		b.append(signaturePath + signRequest(b.toString() + "/"));
		b.append("/").append("readone");

		return b.toString();
	}

	protected void onResult(Integer result) {
		finishProgress(result);
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {

		String suffix = Sticker.getSuffix(stickerId);
		// The suffix is passed as the set id argument. parseJson uses that argument only for ids
		// of three characters or fewer; for longer ids it keys the image by the id's own prefix.
		Sticker thisRead = new Sticker(suffix, jo);

		String stickerSuffix = Sticker.getSuffix(stickerId);
		String prefix = Sticker.getSetIdPrefix(stickerId);
		Session.saveSticker(prefix, suffix, jo.toString());
			
		StoragePaths.saveStickerImage(activity, thisRead, prefix, stickerSuffix);
		
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MessagesActivity.refreshScreen();
				
			}
		});
		
		return 0;
	}

}
