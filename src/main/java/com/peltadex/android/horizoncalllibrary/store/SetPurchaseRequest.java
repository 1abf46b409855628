package com.peltadex.android.horizoncalllibrary.store;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.sticker.StickerSetPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys a sticker set for its id; responseCode (200 when bought) and the credit balance left come
 * from the reply.
 */
public class SetPurchaseRequest extends StickerSetPurchase {

	protected String setId;
	protected int responseCode;
	protected double balance;

	public SetPurchaseRequest(Activity act, String ep, boolean showProgress) {
		super(act, ep, showProgress);
		setId = ep;
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		return parseResponse(jo);
	}

	protected int parseResponse(JSONObject jo) throws JSONException {
		int result = super.parseJsonObject(jo);
		responseCode = code;
		balance = creditBalance;
		return result;
	}
}
