/*
 * Implements in-app billing on top of IabHelper. onCreate starts the helper's asynchronous setup
 * and marks billing available once setup succeeds; onDestroy disposes the helper. Each request
 * posts to the UI thread and wraps the caller's opaque value and callback in an OperationInfo. A
 * listener later uses that OperationInfo to return a HashMap result. GetInventory splits price
 * lookups into batches and joins them into one JSON object string, while purchases, owned items
 * and consumptions each have their own listener. The host must route activity results through
 * handleActivityResult so that purchase flows complete.
 */
package com.dalbelio.inappimpl;

import android.app.Activity;
import android.content.Intent;

import com.dalbelio.inappimpl.util.IabHelper;
import com.dalbelio.inappimpl.util.IabResult;
import com.dalbelio.inappimpl.util.Inventory;
import com.dalbelio.inappimpl.util.Purchase;
import com.dalbelio.inappimpl.util.SkuDetails;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.InAppCallback;
import com.dalbelio.inappsystem.InAppCallbackBool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class InAppImpl implements IInApp {
	private static final String TAG = InAppImpl.class.getSimpleName();
	/**
	 * Largest number of SKUs sent in one inventory query; GetInventory splits longer lists.
	 */
	private static final int MAX_SKU_LIST_SIZE = 20;	
 
	private Activity mMainActivity = null;
	IabHelper mHelper;
	private boolean mAvailable = false;
	/**
	 * Request code for purchase flows; the constructor's value replaces this default.
	 */
	private int mActivityCode = 10002;
	private final String mPublicKey;

	public InAppImpl(Activity mainActivity, String pubKey, int activityCode) {
		super();
		mMainActivity = mainActivity;
		mPublicKey = pubKey;
		mActivityCode = activityCode;
	}

	@Override
	public void onCreate() 
	{
		mHelper = new IabHelper(mMainActivity, mPublicKey);
		// Setup finishes asynchronously; until the listener sees success, isInAppEnabled returns
		// false, and a failed setup leaves it false.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mAvailable = true;
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Cleared first so that isInAppEnabled reports false once the helper is gone.
		mAvailable = false;
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onRegister() {

	}

	@Override
	public boolean isInAppEnabled() {
		return mAvailable;
	}


	@Override
	public void retrievePriceList(final List<String> productIDs, final long opaque, final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					GetInventory checker = new GetInventory(productIDs, new OperationInfo(opaque, callback));
					checker.performRequest();
				} catch (Exception ex) {
					// An exception while starting the query is only printed; the callback is not
					// called in that case.
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void buyInApp(final String name, final long opaque, final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				OperationInfo info = new OperationInfo(opaque, callback);
				try {
					// The outcome arrives in PurchaseFinished after handleActivityResult passes
					// the matching request code to the helper.
					mHelper.launchPurchaseFlow(mMainActivity, name, getRequestCode(), new PurchaseFinished(info));


				} catch (Exception ex) {
					ex.printStackTrace();
					// A purchase that cannot be launched still reports to the caller, with success
					// false and the exception message.
					info.doFail(ex);
				}
			}
		});

	}

	@Override
	public void retrievePurchases(final long opaque, final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
 			public void run() {
 				try {
 					// Queries owned items only; an exception while starting is printed and the
 					// callback is not called.
 					mHelper.queryInventoryAsync(new InventoryFinished( new OperationInfo(opaque, callback)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int getRequestCode() {
		return mActivityCode;
	}

	@Override
	public void setDefaultBuyInAppCallback(InAppCallback inAppCallback) {

	}

	@Override
	public void setSplashCallback(InAppCallbackBool inAppCallbackBool) {

	}


    @Override
    public void consumeInApp(final String name,final long opaque,final InAppCallback callback) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                OperationInfo info = new OperationInfo(opaque, callback);
                try {
                    // ConsumeFinished reports the outcome; an exception while starting reports
                    // through doFail.
                    mHelper.consumeAsync(name, new ConsumeFinished(info));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    info.doFail(ex);
                }
            }
        });
    }

	/**
	 * Fetches prices for a SKU list in batches of MAX_SKU_LIST_SIZE. Each next query is started
	 * from the previous one's listener, and every batch appends "sku":"price" pairs to one shared
	 * buffer. The closing brace is added and the callback run only after the final batch.
	 */
	private class GetInventory implements IabHelper.QueryInventoryFinishedListener
	{
		private final StringBuffer result = new StringBuffer();
		private final List<String> data;
		private int offset = 0;
		private boolean isFinal = false;
		private final OperationInfo info;

		public GetInventory(List<String> data, OperationInfo info) {
			this.data = data;
			this.info = info;
			this.result.append("{");
		}

		public void performRequest() {
            // With 45 SKUs, the first call has offset 0 and 45 > 20, so it takes items 0..20 and
            // sets offset to 20; the second takes 20..40; the third finds 5 left, is final and
            // takes 40..45.
            isFinal = (data.size() - offset) <= MAX_SKU_LIST_SIZE;
			List<String> list = isFinal ? data.subList(offset, data.size())
					: data.subList(offset, offset + MAX_SKU_LIST_SIZE);
			offset += MAX_SKU_LIST_SIZE;
			// Passing true requests SKU details, which supply the prices read in the listener.
			mHelper.queryInventoryAsync(true, list, this);
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// A failed batch ends the chain without calling the callback.
			if (!result.isFailure()) {
				Set<String> set = inv.getAllSkus();
				// A length above 1 means an earlier batch already wrote pairs after the opening
				// brace, so a separator goes before this batch's first pair; an empty batch adds
				// none.
				if (this.result.length() > 1 && !set.isEmpty()) {
					this.result.append(",");
				}
				for (Iterator<String> it = set.iterator(); it.hasNext();) {
					String key = it.next();
					SkuDetails item = inv.getSkuDetails(key);
					String price = item.getPrice();
					this.result.append("\"" + key + "\":\"" + price + "\"");
					if (it.hasNext()) {
						this.result.append(",");
					}
				}

				if (isFinal) {
					this.result.append("}");
					HashMap<String, Object> res = new HashMap<String, Object>();
					// For two SKUs the string looks like {"a":"$1","b":"$2"}; an empty SKU list
					// still issues one query and yields {}.
					res.put("prices", this.result.toString());
					info.doCallback(res);
				} else {
					performRequest();
				}
			}
		}
	}

	/**
	 * Reports every owned purchase as one string holding an array of name and receipt objects,
	 * with the order id as the receipt. Two purchases give "[ {...}, {...} ]", and none gives "[
	 * ]". A failed query returns without calling back.
	 */
	private class InventoryFinished implements
			IabHelper.QueryInventoryFinishedListener {
		private final OperationInfo info;

		public InventoryFinished(OperationInfo info) {
			this.info = info;
		}

		@Override
		public void onQueryInventoryFinished(IabResult requestResult,
				Inventory inventory) {

			if (requestResult.isFailure()) {
				return;
			}

			List<Purchase> list = inventory.getAllPurchases();
			String items = "";
			for (Purchase purchase : list) {
				if (items.length() > 0) {
					items += ", ";
				}

				items += "{ \"name\": \"" + purchase.getSku() + "\", \"receipt\":\""
						+ purchase.getOrderId() + "\" }";
			}
			items = "[ " + items + " ]";

			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("items", items);
			info.doCallback(res);
		}
	}

	private class ConsumeFinished implements IabHelper.OnConsumeFinishedListener
	{
		private final OperationInfo info;

		public ConsumeFinished(OperationInfo info) {
			this.info = info;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Both success and errorMsg are always set; errorMsg stays empty on success.
			boolean success = true;
			String errorMsg = "";

			if (result.isFailure()) {
				success = false;
				errorMsg = result.getMessage();
			}

			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("success", success);
			res.put("errorMsg", errorMsg);
			info.doCallback(res);
		}
	}

	private class PurchaseFinished implements
			IabHelper.OnIabPurchaseFinishedListener {
		private final OperationInfo info;

		public PurchaseFinished(OperationInfo info) {
			this.info = info;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			boolean success = true;
			String errorMsg = "";

			// Known failure responses map to fixed keys the caller can match; any other failure
			// passes the helper's message through.
			if (result.isFailure()) {
				success = false;
				if (result.getResponse() == 7){// item already owned
					errorMsg = "already_owned";

				} else if (result.getResponse() == 1 || result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){// user cancelled
					errorMsg = "inapp_user_cancelled";

				} else {
					errorMsg = result.getMessage();
				}
			}

			String s = "";
			// If purchase is null or building the JSON throws, the exception is swallowed and s
			// stays empty.
			try {
				JSONObject jsonInfo = new JSONObject();

				jsonInfo.put("Data", purchase.getOriginalJson().toString());
				jsonInfo.put("Sig", purchase.getSignature().toString());
				s = jsonInfo.toString();
			} catch (Exception ex) {
			}

			HashMap<String, Object> res = new HashMap<String, Object>();
			// The receipt is sent only on success and pairs the purchase's original JSON under
			// Data with its signature under Sig.
			res.put("receiptString", success ? s : "");
			res.put("success", success);
			res.put("errorMsg", errorMsg);
			info.doCallback(res);
		}
	}

	/**
	 * Carries the caller's opaque value and callback from a request to the listener that completes
	 * it.
	 */
	private final class OperationInfo {

		public final long mOpaque;
		public final InAppCallback mCallback;

		public OperationInfo(long opaque, InAppCallback callback) {
			super();
			this.mOpaque = opaque;
			this.mCallback = callback;
		}

		public void doCallback(HashMap<String, Object> args) {
			try {
				// Put in last, so it overwrites any opaque key the listener set.
				args.put("opaque", mOpaque);
				mCallback.callback(args);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Unlike doCallback, this adds no opaque value, so the caller receives only success and
		 * errorMsg.
		 */
		public void doFail(Exception ex) {
			try {
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("success", false);
				args.put("errorMsg", ex.getLocalizedMessage());
				mCallback.callback(args);
			} catch (Exception fail) {
				fail.printStackTrace();
			}
		}

	}
}
