/*
 * Setup binds the service and reports through its listener. After that, a purchase starts with
 * launchPurchaseFlow and ends when the activity hands its result to handleActivityResult.
 * Inventory queries and consumption each start a new thread and post their answer through
 * mHandler. Every call but setup uses mService, which is set on connect and cleared on disconnect
 * and in dispose. Only one purchase can be pending, because mRequestCode and mPurchaseListener
 * hold a single flow.
 */
package com.dalbelio.inappimpl.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API version 3). Inventory queries and
 * consumption run on a worker thread and answer their listeners on the main thread; purchase data
 * is trusted only when its signature verifies against the app's public key.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, so they never clash with the store's non-negative
	 * responses, and IabResult adds no response text to them.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Worker threads post their results here so the listeners run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String publicKey) {
		// The binding is tied to the application context, not to the activity passed in.
		mContext = context.getApplicationContext();
		mPublicKey = publicKey;
	}

	/** Binds the billing service; setup succeeds only when it says in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Stays unavailable if the binder gives no service interface.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Reports the store's own support answer, where 0 means success.
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the intent explicit, as bindService requires on newer Android
		// versions.
		intent.setPackage("com.android.vending");
		// When binding fails no connection callback will come, so the listener is told at once.
		// Clearing mServiceConn keeps dispose from unbinding.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not found"));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// Clearing the listener makes a late activity result return false.
		mPurchaseListener = null;
	}

	/**
	 * Starts the store's buy screen for result with requestCode; its result comes back through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws RemoteException, IntentSender.SendIntentException {
		// The developer payload is sent empty.
		Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
		int response = buy.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
			return;
		}
		// Saved only after the store agrees, so a refused buy leaves no pending flow.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		PendingIntent buyScreen = buy.getParcelable("BUY_INTENT");
		// The result arrives in the activity's onActivityResult, which must pass it to
		// handleActivityResult.
		activity.startIntentSenderForResult(buyScreen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// false tells the caller that the result belongs to some other request.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each purchase result is handled once.
		mPurchaseListener = null;
		// RESULT_OK with no RESPONSE_CODE extra counts as 0. Any other result code is reported as
		// -1005, user cancelled.
		int response = resultCode == Activity.RESULT_OK
				? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : IABHELPER_USER_CANCELLED;
		IabResult result = new IabResult(response, "Purchase result");
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The data is parsed only after its signature checks out. A bad signature gives
				// -1003 with no Purchase, and unparsable data gives -1002.
				if (verify(json, signature)) {
					purchase = new Purchase(json, signature);
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Queries owned purchases and, when querySkuDetails is set, the details of skus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		// The inventory is filled only on this thread and reaches the listener only through the
		// post.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
					// SKU details are fetched only when the purchase query succeeded. Otherwise
					// its failing result is what the listener gets.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inventory, skus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception querying inventory");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory data");
				}
				final IabResult answer = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		}).start();
	}

	/** Consumes the owned purchase of sku by its token; the store answers for a sku not owned. */
	public void consumeAsync(final String sku, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				Purchase owned = null;
				IabResult result;
				try {
					result = queryPurchases(inventory);
					if (result.isSuccess()) {
						// If several owned purchases share the sku, the last one found is
						// consumed.
						for (Purchase purchase : inventory.getAllPurchases()) {
							if (purchase.getSku().equals(sku)) {
								owned = purchase;
							}
						}
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
								owned == null ? null : owned.getToken());
						result = new IabResult(response, "Consuming " + sku);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception consuming " + sku);
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
				}
				// Final copies are needed to hand these values to the posted Runnable.
				final Purchase purchase = owned;
				final IabResult answer = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}

	/** Adds the owned purchases whose signatures verify. */
	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Index i pairs each data entry with its signature. An entry that fails verification
			// is skipped while the response stays OK.
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i))) {
					inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				}
			}
		}
		return new IabResult(response, "Querying purchases");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// The skus are copied because putStringArrayList takes an ArrayList.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(response, "Querying SKU details");
	}

	/** SHA1withRSA over the data with the app's base64 X.509 public key; any fault fails it. */
	private boolean verify(String data, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the JSON exactly as the store sent it.
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
