/*
 * Static bridge between native code and the active store backend. initNative must run first: it
 * stores the activity, chooses a backend from the package prefix and caches a reflective
 * startIntentSender method. init hooks the host activity's destroy and activity-result events.
 * Request calls are forwarded to the chosen backend. Backends report outcomes through
 * purchaseResponse and restoreResponse, which map each state to a native callback. It also has
 * small helpers for query strings, activity meta-data and opening URLs.
 */
package com.fentario.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.april.Callback;
import com.april.Callback3;

import java.lang.reflect.Method;

public class NativeInterface {
	/**
	 * Set by initNative and cleared by the destroy hook; both backends read it in their
	 * constructors.
	 */
	public static Activity activity = null;
	public static IStore store = null;
	public static String storeName;
	/**
	 * Null when the activity class has no matching method; buyPageIntentResponse then falls back
	 * to PendingIntent.send.
	 */
	private static Method startIntentSender = null;
	private static String LOG_TAG = "store";
	
	public static void initNative(Activity act, String packageNamePrefix) {
		// A second call keeps the existing store and only logs, so the first prefix decides the
		// backend until the destroy hook clears it.
		if(store != null) {
			Log.w(LOG_TAG, "[" + LOG_TAG + "] Unable to create Store Manager, '" + storeName + "' already exists.");
		} else {
			// Must be assigned before a backend is constructed, because both constructors read
			// this field.
			activity = act;
			
			try {
				// The signature array is declared at the end of the class, but static
				// initialisation completes before any method can run, so it is already set here.
				startIntentSender = activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
			} catch(SecurityException e) {
				Log.w(LOG_TAG, "[" + LOG_TAG + "] SecurityException occured on getting method startIntentSender.");
			} catch(NoSuchMethodException e) {
				Log.w(LOG_TAG, "[" + LOG_TAG + "] NoSuchMethodException occured on getting method startIntentSender.");
			}
			
			Log.i(LOG_TAG, "[" + LOG_TAG + "] Creating store for prefix: " + packageNamePrefix);
			storeName = "";
			
			// Example: a prefix such as "com.x.amzn" selects the Amazon backend; every other
			// prefix selects Google Play.
			if(packageNamePrefix.contains(".amzn")) {
				storeName = StoreAmazon.NAME;
				store = new StoreAmazon();
			} else {
				storeName = StoreGooglePlay.NAME;
				store = new StoreGooglePlay();
			}
			
			Log.i(LOG_TAG, "[" + LOG_TAG + "] Created store: " + storeName);
		}
	}
	
	/**
	 * The destroy hook resets all state, so a later initNative can create a fresh store.
	 */
	public static void init() {
		com.april.NativeInterface.aprilActivity.registerOnDestroy(new Callback<Void>() {
			@Override
			public Void execute() {
				if(store != null) {
					store.destroy();
					activity = null;
					store = null;
					startIntentSender = null;
					storeName = "";
				}
				
				return null;
			}
		});
		
		com.april.NativeInterface.aprilActivity.registerOnActivityResult(new Callback3<Boolean, Integer, Integer, Intent>() {
			@Override
			public Boolean execute(Integer requestCode, Integer resultCode, Intent data) {
				// Returns false when there is no store, leaving the result for other handlers.
				return store != null && store.onActivityResult(requestCode, resultCode, data);
			}
		});
	}
	
	public static void checkBillingSupportedResponse(boolean isSupported, String type) {
		Log.i(LOG_TAG, "[" + LOG_TAG + "] Store supported: " + (isSupported ? "yes; " : "no; ") + type);
	}
	
	/**
	 * Precondition for the three forwarding methods: initNative must already have created a store.
	 */
	public static boolean requestProductInfo(String sku) {
		return store.requestProductInfo(sku);
	}
	
	public static boolean requestPurchase(String sku) {
		return store.requestPurchase(sku);
	}
	
	public static boolean restorePurchases() {
		return store.restorePurchases();
	}
	
	/**
	 * The five arguments match the cached signature: sender, fill-in intent, then zero flag mask,
	 * flag values and extra flags.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if(startIntentSender != null) {
			try {
				Object[] obj = new Object[5];
				obj[0] = pendingIntent.getIntentSender();
				obj[1] = intent;
				obj[2] = 0;
				obj[3] = 0;
				obj[4] = 0;
				
				startIntentSender.invoke(activity, obj);
			} catch(Exception e) {
				Log.e(LOG_TAG, "[" + LOG_TAG + "] Error starting activity.", e);
			}
		} else {
			try {
				pendingIntent.send(activity, 0, intent);
			} catch(PendingIntent.CanceledException e) {
				Log.e(LOG_TAG, "[" + LOG_TAG + "] Error starting activity.", e);
			}
		}
	}
	
	public static native void onPurchaseComplete(final String sku);
	public static native void onPurchaseCanceled(final String sku);
	public static native void onPurchaseRefunded(final String sku);
	public static native void onPurchaseFailed(
		final String sku,
		final String error);
	/**
	 * Overload for states that carry no error text; it passes an empty string.
	 */
	public static void purchaseResponse(
		Constants.PurchaseState purchaseState,
		String sku) {
		purchaseResponse(purchaseState, sku, "");
	}
	public static void purchaseResponse(
		Constants.PurchaseState purchaseState,
		String sku,
		String error) {
		switch(purchaseState) {
			case PURCHASED:
				onPurchaseComplete(sku);
				break;
			case CANCELED:
				onPurchaseCanceled(sku);
				break;
			case REFUNDED:
				onPurchaseRefunded(sku);
				break;
			case FAILED:
				onPurchaseFailed(sku, error);
				break;
			// The SKU is ignored for COMPLETE. Backends send it right after PURCHASED to close the
			// transaction.
			case COMPLETE:
				onTransactionComplete();
				break;
		}
	}
	
	public static native void onRestoreComplete();
	public static native void onRestoreCanceled();
	public static native void onRestoreFailed(String error);
	public static void restoreResponse(Constants.RestoreState restoreState) {
		restoreResponse(restoreState, "");
	}
	public static void restoreResponse(
		Constants.RestoreState restoreState,
		String error) {
		switch(restoreState) {
			case COMPLETE:
				onRestoreComplete();
				break;
			case ABORTED:
				onRestoreCanceled();
				break;
			case ERROR:
				onRestoreFailed(error);
				break;
		}
	}
	
	public static native void onTransactionComplete();
	public static native String getEan();
	
	/**
	 * Trace: for "h?a=1&ab=2&b=x%20y" and key "b", the first hit is inside "ab" and is rejected
	 * because it is not preceded by '&'. The second hit follows '&', so the value "x%20y" is
	 * decoded to "x y". A key with an empty value yields "", and an absent key yields null.
	 */
	public static String getQueryParameter(String url, String key) {
		int questionMarkIndex = url.indexOf('?');
		if (questionMarkIndex != -1) {
			String queryString = url.substring(++questionMarkIndex);

			// The key is encoded so it matches the raw, still-encoded query text.
			String targetKey = Uri.encode(key, null);

			int keyLength = targetKey.length();

			int pos = 0;
			// The search stops once the key plus '=' can no longer fit in the remaining text.
			int endPos = queryString.length() - (keyLength + 1);
			while (pos <= endPos) {
				int idx = queryString.indexOf(targetKey, pos);
				if (idx == -1) break;

				int endIdx = idx + keyLength;
				if (endIdx >= queryString.length()) break;

				if (queryString.charAt(endIdx) != '=') {
					pos = endIdx + 1;
				}
				else if (idx == 0 || queryString.charAt(idx - 1) == '&') {
					int ampersandIndex = queryString.indexOf('&', endIdx);
					if (ampersandIndex == -1) ampersandIndex = queryString.length();

					return Uri.decode(queryString.substring(++endIdx, ampersandIndex));
				} else {
					pos = endIdx + 1;
				}
			}
		}
		return null;
	}

	/**
	 * Reads meta-data declared on the activity that launched the app, not on the application. Each
	 * failure is logged and returns null.
	 */
	public static String getMetaDataString(String key) {
		try {
			ActivityInfo ai = activity.getPackageManager().getActivityInfo(activity.getIntent().getComponent(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				Object value = ai.metaData.get(key);
				if (value != null) {
					return value.toString();
				} else {
					Log.e(LOG_TAG, "[" + LOG_TAG + "] Could not find key: " + key);
				}
			} else {
				Log.e(LOG_TAG, "[" + LOG_TAG + "] Could not find metadata for key: " + key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "[" + LOG_TAG + "] NameNotFoundException for: " + key);
		}
		return null;
	}
	
	public static boolean startIntentForUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		String ean = getEan();
		// With a non-empty EAN from native code, the view intent becomes a shop action named after
		// the URL host, carrying the EAN as an extra and no data. Otherwise the URL opens
		// normally. The method returns true without checking whether an activity handled it.
		if (ean != null && !ean.equals("")) {
			intent.setAction("com.bn.sdk.shop." + uri.getHost());
			intent.setData(null);
			intent.putExtra("product_details_ean", ean);
		}
		activity.startActivity(intent);
		return true;
	}
	
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class,
		Intent.class,
		int.class,
		int.class,
		int.class
	};
}
