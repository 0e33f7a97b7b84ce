/*
 * IabHelper's worker thread fills it through the package-private adders before a listener gets it
 * on the main thread. Details are keyed by product id, so a repeated sku keeps one entry, while
 * purchases keep their insertion order. The getters return the live collections.
 */
package com.dalbelio.inappimpl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one inventory query found: product details and owned purchases.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public Set<String> getAllSkus() {
		return mSkuMap.keySet();
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}
}
