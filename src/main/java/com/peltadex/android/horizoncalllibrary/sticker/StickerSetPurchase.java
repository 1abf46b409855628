/*
 * Asks the server to buy one sticker set and reads the credit balance, result code and messages
 * from the reply object. A code other than 200 shows displayMessage in an OkDialog on the UI
 * thread.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSetPurchase extends JsonRequestTask {

	protected String stickerSetId;
	protected double creditBalance;
	protected int code;
	protected String displayMessage;
	protected String systemMessage;
	private final String tag = StickerSetPurchase.class.getName();
	
	
	

	public StickerSetPurchase(Activity a, String stickerSetId, boolean signRequest) {
		super(a, signRequest);

		this.stickerSetId = stickerSetId;
		
	}

	
	
	@Override
	protected int parseJsonArray(JSONArray ja) {


		// Array replies are ignored and still report 0.
		return 0;
	}

	@Override
	protected String getEndpoint() {

		String result = super.buildRequestPath();
		StringBuilder b = new StringBuilder(result);

		b.append("/stickersetid/")
			.append(stickerSetId);

		b.append(signaturePath + signRequest(b.toString() + "/"));
		b.append("/").append("purchase");

		return b.toString();
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {

		// If any of these four keys is missing, JSONException is thrown before the code is
		// checked, so no dialog appears.
		creditBalance  = jo.getDouble("creditbalance");
		code = jo.getInt("code");
		displayMessage = jo.getString("displayMessage");
		systemMessage = jo.getString("systemMessage");
		
		if (code != 200) {
			// Copied into a final local so the Runnable can capture it.
			final String message = displayMessage;
			
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new OkDialog(activity, null, message).show();
					
				}
			});
		}
		
		return 0;
	}

}
