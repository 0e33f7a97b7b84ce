package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (replaces the store app's service behind
 * IInAppBillingService). It starts unpaid: no products, no purchases, and a buy screen that ends
 * cancelled. Only the caller's own calls give it products with prices, or a key with which its
 * buy screen completes the purchase and it signs purchase data (SHA1withRSA, base64). Nothing
 * registers it: runs and tests bind it as the device would (Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindService). The buy screen is a PendingIntent
 * whose Intent is the result the screen gives back, for the caller to deliver to the activity.
 */
public class PlayStoreBilling extends IInAppBillingService.Stub {
	private final Context mContext;
	private final Map<String, String> mPrices = new LinkedHashMap<String, String>();
	private final Map<String, Integer> mOwned = new LinkedHashMap<String, Integer>();
	private PrivateKey mKey;
	private int mOrders;

	public PlayStoreBilling(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String price) {
		mPrices.put(sku, price);
	}

	public synchronized void completePurchasesSignedWith(PrivateKey key) {
		mKey = key;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 ? 0 : 3;
	}

	/** At most 20 SKUs a request; more is a developer error (5). */
	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (mPrices.containsKey(sku)) {
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
						+ JSONObject.quote(mPrices.get(sku)) + "}");
			}
		}
		Bundle answer = answer(skus.size() > 20 ? 5 : 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/**
	 * An owned item answers 7. Otherwise the buy screen ends cancelled (1) unless a key was given;
	 * then it buys a known product (the store owns it from then on), or answers 4 for an unknown one.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (mOwned.containsKey(sku)) {
			return answer(7);
		}
		int response = mKey == null ? 1 : mPrices.containsKey(sku) ? 0 : 4;
		Intent screenResult = new Intent("com.android.vending.billing.PURCHASE");
		screenResult.putExtra("RESPONSE_CODE", response);
		if (response == 0) {
			mOwned.put(sku, ++mOrders);
			String data = purchaseData(sku, mOrders);
			screenResult.putExtra("INAPP_PURCHASE_DATA", data);
			screenResult.putExtra("INAPP_DATA_SIGNATURE", sign(data));
		}
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mOrders, screenResult,
				PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, Integer> owned : mOwned.entrySet()) {
			data.add(purchaseData(owned.getKey(), owned.getValue()));
			signatures.add(sign(data.get(data.size() - 1)));
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/** 8 (item not owned) for a token of no owned purchase. */
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, Integer> owned : mOwned.entrySet()) {
			if (("token-" + owned.getValue()).equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}

	private static Bundle answer(int response) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}

	private static String purchaseData(String sku, int order) {
		return "{\"orderId\":\"order-" + order + "\",\"productId\":" + JSONObject.quote(sku)
				+ ",\"purchaseToken\":\"token-" + order + "\",\"purchaseState\":0}";
	}

	private String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(mKey);
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
