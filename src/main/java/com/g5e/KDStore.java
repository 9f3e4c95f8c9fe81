/*
 * Serves the KD store's calls through IabHelper. The constructor starts billing setup and
 * registers for activity results, so that purchase results reach the helper; Close undoes both.
 * Purchases and restores return a StoreRequest straight away and launch their work on the UI
 * thread. Every outcome goes through report, which posts it to the main queue, and a request made
 * before setup succeeds fails at once. The native object of a purchased or restored request is a
 * Bundle with the purchase's JSON and signature, and FinishPurchase reads that Bundle back to
 * consume the purchase.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fentario.store.util.IabHelper;
import com.fentario.store.util.IabResult;
import com.fentario.store.util.Inventory;
import com.fentario.store.util.Purchase;

import org.json.JSONObject;

/**
 * The KD store's provider for Google Play, through IabHelper, with the public key from the store
 * config's RSA_KEY.
 */
public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {

	/**
	 * Passed to the purchase flow; the helper claims only activity results that carry this code
	 * while a flow is waiting.
	 */
	static final int RC_PURCHASE = 0x4B44;
	/**
	 * The Bundle keys that nativeObject writes and FinishPurchase reads.
	 */
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** A purchase or restore request; its native object is what the store hands the analytics listeners. */
	public static class StoreRequest extends KDNativeStore.Request {
		private final String m_ProductID;
		/**
		 * A request stays in the purchasing state until finish gives it an outcome.
		 */
		private int m_State = KD_STORE_PURCHASING;
		private Object m_NativeObject;
		private String m_Receipt;
		private String m_Error;

		public StoreRequest(String productID) {
			m_ProductID = productID;
		}

		/** Sets the request's outcome and reports it to the engine. */
		public void finish(KDNativeStore.Context context, int state, Object nativeObject, String receipt, String error) {
			m_State = state;
			m_NativeObject = nativeObject;
			m_Receipt = receipt;
			m_Error = error;
			context.onRequestStateChanged(this);
		}

		@Override
		public Object GetNativeObject() {
			return m_NativeObject;
		}

		@Override
		public int GetState() {
			return m_State;
		}

		@Override
		public String GetProductID() {
			return m_ProductID;
		}

		@Override
		public String GetReceipt() {
			return m_Receipt;
		}

		@Override
		public String GetLocalizedError() {
			return m_Error;
		}
	}

	public static class StoreProduct extends KDNativeStore.Product {
		private final String m_ID;
		private String m_Title;
		private String m_Description;
		private String m_Price;

		public StoreProduct(String id) {
			m_ID = id;
		}

		/** The product's details, as the store tells them. */
		public void setDetails(String title, String description, String price) {
			m_Title = title;
			m_Description = description;
			m_Price = price;
		}

		@Override
		public String GetID() {
			return m_ID;
		}

		@Override
		public String GetLocalizedTitle() {
			return m_Title;
		}

		@Override
		public String GetLocalizedDescription() {
			return m_Description;
		}

		@Override
		public String GetLocalizedPrice() {
			return m_Price;
		}
	}

	private final KDNativeStore.Context m_Context;
	private final Activity m_Activity;
	private final IabHelper m_Helper;
	/**
	 * Null until the billing service answers setup.
	 */
	private IabResult m_Setup;

	public KDStore(KDNativeStore.Context context) {
		m_Context = context;
		m_Activity = context.getNative().getActivity();
		JSONObject config = context.getConfig();
		// A missing config gives an empty key, with which verifyPurchase rejects every purchase.
		m_Helper = new IabHelper(m_Activity, config != null ? config.optString("RSA_KEY") : "");
		// Registered so that the purchase flow's activity result reaches handleActivityResult;
		// Close removes it.
		context.getNative().onResultListeners.add(this);
		m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				m_Setup = result;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_Helper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void Close() {
		m_Context.getNative().onResultListeners.remove(this);
		m_Helper.dispose();
	}

	@Override
	public String GetAppLink() {
		return "https://play.google.com/store/apps/details?id=" + m_Activity.getPackageName();
	}

	@Override
	public String GetTitle() {
		return "Google Play";
	}

	@Override
	public KDNativeStore.Product GetProduct(String _productID) {
		StoreProduct product = new StoreProduct(_productID);
		try {
			// The product comes back with null details when the query fails or finds nothing.
			JSONObject details = m_Helper.querySkuDetails(_productID);
			if (details != null) {
				product.setDetails(details.optString("title"), details.optString("description"), details.optString("price"));
			}
		} catch (Exception e) {
			Log.w("KDStore", "no details for " + _productID + ": " + e);
		}
		return product;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product _product) {
		final StoreRequest request = new StoreRequest(_product.GetID());
		if (!isSetUp(request)) return request;
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_Helper.launchPurchaseFlow(m_Activity, request.GetProductID(), RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						// Code 0 means purchased. Code 1 (what getResponseDesc calls "User
						// cancelled") and -1005 mean cancelled. Every other code fails, including
						// -1003, a purchase whose signature did not check.
						switch (result.getResponse()) {
							case IabHelper.BILLING_RESPONSE_RESULT_OK:
								report(request, KDNativeStore.Request.KD_STORE_PURCHASED, nativeObject(purchase), purchase.getOriginalJson(), null);
								break;
							case 1:
							case IabHelper.IABHELPER_USER_CANCELLED:
								report(request, KDNativeStore.Request.KD_STORE_CANCELED, null, null, null);
								break;
							default:
								report(request, KDNativeStore.Request.KD_STORE_FAILED, null, null, m_Context.getString("store_purchase_failed"));
								break;
						}
					}
				}, "");
			}
		});
		return request;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request _purchaseRequest, boolean _consumePurchase) {
		// A Bundle from nativeObject; null for a request that never completed a purchase, in which
		// case nothing is consumed.
		Bundle bundle = (Bundle) _purchaseRequest.GetNativeObject();
		if (!_consumePurchase || bundle == null) return;
		try {
			// The Purchase is rebuilt from the saved JSON to get its token; consume blocks on a
			// remote call.
			IabResult result = m_Helper.consume(new Purchase(bundle.getString(INAPP_PURCHASE_DATA), bundle.getString(INAPP_DATA_SIGNATURE)));
			Log.i("KDStore", result.toString());
		} catch (Exception e) {
			Log.w("KDStore", "can't consume " + _purchaseRequest.GetProductID() + ": " + e);
		}
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		// A restore request has no product ID.
		final StoreRequest restore = new StoreRequest(null);
		if (!isSetUp(restore)) return restore;
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_Helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (result.isFailure()) {
							report(restore, KDNativeStore.Request.KD_STORE_FAILED, null, null, m_Context.getString("store_restore_failed"));
							return;
						}
						// Each owned item is reported as a restored request of its own before the
						// restore request itself completes.
						for (Purchase purchase : inventory.getAllPurchases()) {
							report(new StoreRequest(purchase.getSku()), KDNativeStore.Request.KD_STORE_RESTORED, nativeObject(purchase), purchase.getOriginalJson(), null);
						}
						report(restore, KDNativeStore.Request.KD_STORE_RESTORED, null, null, null);
					}
				});
			}
		});
		return restore;
	}

	// The purchase's data and signature, as the analytics listeners read them.
	private static Bundle nativeObject(Purchase purchase) {
		Bundle bundle = new Bundle();
		bundle.putString(INAPP_PURCHASE_DATA, purchase.getOriginalJson());
		bundle.putString(INAPP_DATA_SIGNATURE, purchase.getSignature());
		return bundle;
	}

	// A request made before billing is set up fails at once, reported after it is handed back.
	private boolean isSetUp(StoreRequest request) {
		if (m_Setup != null && m_Setup.isSuccess()) return true;
		report(request, KDNativeStore.Request.KD_STORE_FAILED, null, null, m_Context.getString("store_unavailable"));
		return false;
	}

	// Reports reach the engine from the main queue, after the call that made the request has returned.
	private void report(final StoreRequest request, final int state, final Object nativeObject, final String receipt, final String error) {
		// Posting means that even a request that fails at once is reported only after it has been
		// handed back to the caller.
		KDNativeContext.dispatchMainQueue.post(new Runnable() {
			@Override
			public void run() {
				request.finish(m_Context, state, nativeObject, receipt, error);
			}
		});
	}
}
