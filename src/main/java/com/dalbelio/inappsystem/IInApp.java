/*
 * Declares the contract for an in-app purchase backend. It covers lifecycle hooks from the host
 * activity, default and splash callbacks, and asynchronous consume, buy, purchase-list and
 * price-list requests. Each request carries a caller-supplied opaque value and a callback.
 */
package com.dalbelio.inappsystem;

import android.content.Intent;

import java.util.List;

public interface IInApp {
	void onCreate();
	void onDestroy();
	void onResume();
	
	void setDefaultBuyInAppCallback(InAppCallback buyInAppCallback);
	void setSplashCallback(InAppCallbackBool splashCallback);
	
	int  getRequestCode();
	
	boolean isInAppEnabled();
	void onRegister();
	
	boolean handleActivityResult (int requestCode, int resultCode, Intent data);
	
	
	void consumeInApp(String productID, long opaque, InAppCallback callback);
	void buyInApp(String productID, long opaque, InAppCallback callback);
	void retrievePurchases(long opaque, InAppCallback callback);
	void retrievePriceList(List<String> productIDs, long opaque, InAppCallback callback);

	/**
	 * Immutable pair of an opaque value and its callback; both fields are final and set only in
	 * the constructor.
	 */
	public static class OperatinInfo {
		private final long mOpaque;
		private final InAppCallback mCallback;

		public OperatinInfo(long opaque, InAppCallback callback) {
			mOpaque = opaque;
			mCallback = callback;
		}

        public long getOpaque() {
            return mOpaque;
        }

        public InAppCallback getCallback() {
            return mCallback;
        }
    }
}
