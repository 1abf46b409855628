/*
 * Copies the seven purchase fields of a JSON purchase record into public string fields and keeps
 * the signature passed in beside them; getString throws JSONException on any missing key, so no
 * partial object is built.
 */
package com.peltadex.android.horizoncalllibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
	public String orderId;
	public String packageName;
	public String productId;
	public String purchaseTime;
	public String purchaseState;
	public String developerPayload;
	public String purchaseToken;
	public String signature;

	public PurchaseData(JSONObject json, String signature) throws JSONException {
		orderId = json.getString("orderId");
		packageName = json.getString("packageName");
		productId = json.getString("productId");
		purchaseTime = json.getString("purchaseTime");
		purchaseState = json.getString("purchaseState");
		developerPayload = json.getString("developerPayload");
		purchaseToken = json.getString("purchaseToken");

		this.signature = signature;
	}
}
