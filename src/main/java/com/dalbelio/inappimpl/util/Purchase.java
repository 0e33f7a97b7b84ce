/*
 * productId and purchaseToken are required, so JSON missing either throws JSONException. orderId
 * is optional and becomes an empty string when absent. The token is visible only within the
 * package, for IabHelper's consume call.
 */
package com.dalbelio.inappimpl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: the store's purchase data JSON and its signature.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mOrderId;
	private final String mToken;

	Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		JSONObject data = new JSONObject(json);
		mSku = data.getString("productId");
		mOrderId = data.optString("orderId");
		mToken = data.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
