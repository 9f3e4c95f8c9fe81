/*
 * Wraps IabHelper as a store backend. The constructor looks for the public key in application
 * meta-data, first directly and then inside a JSON config entry, and starts asynchronous setup.
 * Purchases and restores are accepted only after setup succeeds. They run on the UI thread, and
 * their result codes are translated into purchase and restore states for NativeInterface.
 */
package com.fentario.store;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.fentario.store.util.IabHelper;
import com.fentario.store.util.IabResult;
import com.fentario.store.util.Inventory;
import com.fentario.store.util.Purchase;

import org.json.JSONObject;

public class StoreGooglePlay implements IStore {
	public static final String NAME = "Google Play Store";
	protected IabHelper helper = null;
	/**
	 * Set only by the setup callback, so requests made before setup finishes return false.
	 */
	protected boolean running = false;
	static final int RC_REQUEST = 1337;
	
	public StoreGooglePlay() {
		// Stays empty when no key is found; the helper is still created with it.
		String key = "";
		try {
			Bundle bundle = NativeInterface.activity.getPackageManager().getApplicationInfo(NativeInterface.activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			
			if(bundle != null) {
				Object obj = bundle.get("RSA_KEY");
				
				if(obj != null) {
					key = obj.toString();
				} else {
					// Fallback example: package "com.x.game" reads entry "com.x.game.STORE_CONFIG"
					// as JSON and takes its RSA_KEY field.
					obj = bundle.get(NativeInterface.activity.getPackageName() + ".STORE_CONFIG");
					
					if(obj != null) {
						JSONObject json = new JSONObject(obj.toString());
						String macro = json.getString("RSA_KEY");
						
						if(macro != null) {
							key = macro;
						}
					}
				}
			}
			
			if(key.equals("")) {
				Log.e(NAME, "No RSA key specified! Use a <meta-data> tag within <application> with 'RSA_KEY' as name.");
			}
		} catch(Throwable e) {
			Log.e(NAME, e.getMessage());
			e.printStackTrace();
		}
		
		helper = new IabHelper(NativeInterface.activity, key);
		helper.enableDebugLogging(true);
		
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				running = result.isSuccess();
				
				if(!result.isSuccess()) {
					Log.e(NAME, "Could not set up Store Manager: " + result);
				}
			}
		});
	}
	
	@Override
	public void destroy() {
		if(helper != null) {
			helper.dispose();
			// Cleared so a later onActivityResult returns false instead of using a disposed
			// helper.
			helper = null;
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean requestProductInfo(String sku) {
		return false;
	}
	
	@Override
	public boolean requestPurchase(final String productId) {
		if(running) {
			NativeInterface.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					helper.launchPurchaseFlow(NativeInterface.activity, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
							// Codes 0 and 7 both report PURCHASED then COMPLETE; 0 takes the SKU
							// from the returned purchase, 7 uses the requested id. Code 1 reports
							// canceled, and code 3 and all other codes report failure with a
							// message.
							switch(result.getResponse()) {
								case 0:
									NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, purchase.getSku());
									NativeInterface.purchaseResponse(Constants.PurchaseState.COMPLETE, purchase.getSku());
									break;
								case 1:
									NativeInterface.purchaseResponse(Constants.PurchaseState.CANCELED, productId);
									break;
								case 3:
									NativeInterface.purchaseResponse(Constants.PurchaseState.FAILED, productId, "Purchase failed: Billing API 3 not supported!");
									break;
								case 7:
									NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, productId);
									NativeInterface.purchaseResponse(Constants.PurchaseState.COMPLETE, productId);
									break;
								default:
									NativeInterface.purchaseResponse(Constants.PurchaseState.FAILED, productId, "Purchase failed: " + result.toString());
									break;
							}
						}
					}, "");
				}
			});
			
			// True means the flow was scheduled on the UI thread, not that it succeeded.
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean restorePurchases() {
		if(running) {
			NativeInterface.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							// Code 0 reports every owned purchase as PURCHASED, without a COMPLETE
							// event, then finishes the restore. Code -1005 reports aborted, and
							// any other code reports an error.
							switch(result.getResponse()) {
								case 0:
									for(Purchase purchase : inventory.getAllPurchases())
										NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, purchase.getSku());
									
									NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
									break;
								case -1005:
									NativeInterface.restoreResponse(Constants.RestoreState.ABORTED, "Restore aborted: " + result.toString());
									break;
								default:
									NativeInterface.restoreResponse(Constants.RestoreState.ERROR, "Restore failed: " + result.toString());
									break;
							}
						}
					});
				}
			});
			
			return true;
		}
		
		return false;
	}
}
