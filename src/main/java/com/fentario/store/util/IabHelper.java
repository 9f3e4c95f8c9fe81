/*
 * Runs Google Play in-app billing for items of type inapp through the bound billing service.
 * startSetup binds the service and asks whether billing version 3 is supported; only an OK answer
 * sets mSetupDone, and the purchase, query and consume calls check that flag before using
 * mService. launchPurchaseFlow saves the request code and listener and starts the buy intent; the
 * host must forward its activity results to handleActivityResult, which matches them against that
 * saved pair, parses the purchase and checks its signature. queryInventoryAsync runs
 * queryPurchases on a worker thread and answers on the caller's thread. dispose unbinds and sets
 * mDisposed so that late callbacks are dropped.
 */
package com.fentario.store.util;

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
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through Google Play's billing service (version 3): binds the service, checks that billing
 * is supported, runs the purchase flow, and reads what the user owns. Every purchase's signature is checked
 * against the app's public key; a purchase that fails the check is not bought.
 */
public class IabHelper {

	/**
	 * Codes of 0 and above come from the billing service; getResponseDesc describes 0 to 8 from
	 * RESPONSE_DESCS.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own codes count down from -1001, and getResponseDesc reads HELPER_DESCS at
	 * index -1000 - code: -1003 gives index 3, "Purchase signature verification failed". A new
	 * code needs its text at the matching index.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Indexed by the service's response code, so the order must follow the codes.
	 */
	private static final String[] RESPONSE_DESCS = {
		"OK", "User cancelled", "Unknown", "Billing unavailable", "Item unavailable",
		"Developer error", "Error", "Item already owned", "Item not owned"
	};
	/**
	 * Index 0 belongs to -1000 itself; each later entry lines up with one IABHELPER_ constant.
	 */
	private static final String[] HELPER_DESCS = {
		"Billing helper error", "Remote exception", "Bad response from the billing service", "Purchase signature verification failed",
		"Sending the purchase intent failed", "User cancelled", "Unknown purchase response",
		"Purchase token missing", "Unknown error"
	};

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * Holds the application context, so binding and unbinding go through the same context whatever
	 * activity was passed in.
	 */
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	/**
	 * Set when the service connects, and cleared on disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mBound = false;
	/**
	 * True only after the service answered OK to the support check; every operation that calls the
	 * service returns an error while it is false.
	 */
	boolean mSetupDone = false;
	/**
	 * Set by dispose; the connection callback and the posted inventory answer both check it, so
	 * neither reaches a listener afterwards.
	 */
	boolean mDisposed = false;

	/**
	 * The one purchase flow in progress: a second launch replaces both values, and
	 * handleActivityResult clears the listener when it answers.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener answers either from the connection callback or straight away from this call
	 * when binding fails.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Any answer other than OK leaves setup undone and is handed on as the result
					// code.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing version 3 not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binds only when some service answers the intent; otherwise mBound stays false and the
		// next check reports the service unavailable.
		if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		// Also covers bindService returning false, so the listener is told about every failed
		// bind.
		if (!mBound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// The flags change first, so a connection callback that arrives after this returns before
		// touching the service.
		mSetupDone = false;
		mDisposed = true;
		if (mBound) {
			// Unbinding only when bound matters, since unbindService throws
			// IllegalArgumentException for a connection that is not bound.
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Fails on the calling thread with code 3, without touching the service.
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"In-app billing is not set up."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A bundle with no RESPONSE_CODE counts as OK.
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The code and listener are saved only once a buy intent exists, and before the intent
			// starts, so the activity result can be matched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching the purchase flow for " + sku);
			// The answer arrives in the activity's onActivityResult, not here.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so a later result with the same request code is not taken for this failed
			// flow.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow."), null);
		}
	}

	/**
	 * Reads the result of the purchase flow's activity. Returns false when the result is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when the result belongs to another request, or when no flow is waiting.
		// Clearing the listener before answering means a repeated result for the same code also
		// returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "No purchase data or signature in the result."), null);
				return true;
			}
			try {
				// The purchase is parsed before verification so the failure message can name its
				// SKU; a parse error lands in the JSONException branch.
				Purchase purchase = new Purchase(purchaseData, dataSignature);
				// A purchase that fails the check still reaches the listener, but with code -1003,
				// so listeners must go by the result code.
				if (!verifyPurchase(purchaseData, dataSignature)) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
							"Signature verification failed for " + purchase.getSku()), purchase);
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				}
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// The activity returned OK but the service did not, so the service's code is passed
			// on.
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing the item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel keeps the service's code when it gave one; when it gave none (0), the
			// result becomes -1005.
			listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
					: IABHELPER_USER_CANCELLED, "Purchase cancelled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Reads what the user owns on a thread of its own, and answers on the calling thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The Handler binds to the calling thread's Looper, so the caller needs one; the listener
		// runs there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(inventory);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the answer if dispose ran while the query was working.
						if (!mDisposed) listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	/**
	 * Runs on the worker thread and adds each verified purchase to the inventory. On an error it
	 * returns early, and purchases added before the error stay in the inventory.
	 */
	IabResult queryPurchases(Inventory inventory) {
		if (!mSetupDone) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
		}
		try {
			// A null token asks for the first page; the loop goes on while the service returns a
			// non-empty continuation token.
			String continueToken = null;
			do {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
				ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The response code is checked before the lists, which may be absent on an error.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error querying owned items.");
				}
				// Data and signatures pair up by index, so the two lists must have the same
				// length.
				if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items are missing from the response.");
				}
				for (int i = 0; i < purchaseData.size(); ++i) {
					// One owned item that fails the check ends the whole query with -1003.
					if (!verifyPurchase(purchaseData.get(i), signatures.get(i))) {
						return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
					}
					inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the owned items.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
	}

	/**
	 * The billing service's details of one product (title, description, price...), or null when it knows none.
	 */
	public JSONObject querySkuDetails(String sku) throws RemoteException, JSONException {
		// Without setup this returns null, the same as when the service knows nothing about the
		// SKU.
		if (!mSetupDone) return null;
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(sku);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		// A non-OK answer or a missing list also gives null.
		if (details.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK || list == null) return null;
		for (String json : list) {
			JSONObject o = new JSONObject(json);
			// Returns the first entry whose productId equals the SKU asked for.
			if (sku.equals(o.optString("productId"))) return o;
		}
		return null;
	}

	/**
	 * Consumes an owned purchase, so that it can be bought again.
	 */
	public IabResult consume(Purchase purchase) {
		if (!mSetupDone) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
		}
		// A purchase without a token fails with -1007 before the service is called.
		if (TextUtils.isEmpty(purchase.getToken())) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "No token for " + purchase.getSku());
		}
		try {
			// This is a blocking remote call on the caller's thread; the service's code becomes
			// the result as it is.
			int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku()
					: "Error consuming " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
	}

	/**
	 * True when the signature is the app's key's over the data. Without a key nothing passes.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		// With an empty key, data or signature, verification fails without trying the
		// cryptography.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			logError("Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			// The key is base64 X.509 key material, and the signature is SHA1withRSA over the
			// UTF-8 bytes of the JSON exactly as received, which is why Purchase keeps the
			// original JSON.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logError("Purchase verification failed: " + e);
			return false;
		}
	}

	/**
	 * For example, 7 gives "7:Item already owned" and -1005 gives "-1005:User cancelled". Codes -1
	 * to -999, and codes below -1008 such as -2000 (index 1000, past the end), give "Unknown
	 * response".
	 */
	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESCS.length) {
			return code + ":" + RESPONSE_DESCS[code];
		}
		if (code <= -1000 && -1000 - code < HELPER_DESCS.length) {
			return code + ":" + HELPER_DESCS[-1000 - code];
		}
		return code + ":Unknown response";
	}

	/**
	 * Debug lines are written only after enableDebugLogging(true); logError always writes.
	 */
	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}
}
