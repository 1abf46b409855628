package com.peltadex.android.horizoncalllibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the billing service's DETAILS_LIST (a product's SKU details).
 */
public class ProductDetails {
	public String productId;
	public String title;
	public String price;

	public ProductDetails(JSONObject json) throws JSONException {
		productId = json.getString("productId");
		title = json.getString("title");
		price = json.getString("price");
	}
}
