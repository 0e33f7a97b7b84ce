package com.dalbelio.inappimpl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it in its SKU details JSON.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		mSku = details.getString("productId");
		mPrice = details.getString("price");
	}

	String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
