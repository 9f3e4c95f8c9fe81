/*
 * Adapts Amazon in-app purchasing callbacks to the store interface. The constructor registers this
 * object as listener and asks for user data; a successful reply triggers a restore. Purchases
 * record the SKU and request id so that asynchronous responses can be matched and forwarded to
 * NativeInterface.
 */
package com.fentario.store;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreAmazon implements PurchasingListener, IStore {
	/**
	 * SKUs awaiting a purchase response. Only listed SKUs are reported, and each response removes
	 * one occurrence.
	 */
	private ArrayList<String> purchaseProductIds = new ArrayList<String>();
	public static final String NAME = "Amazon Appstore";
	/**
	 * Maps request id strings to SKUs for responses that arrive without a receipt.
	 */
	private final Map<String, String> requestIdToProductIdMap = new HashMap<String, String>();
	
	public StoreAmazon() {
		// The listener is registered before getUserData so the reply reaches this object.
		PurchasingService.registerListener(NativeInterface.activity.getApplicationContext(), this);
		PurchasingService.getUserData();
	}
	
	@Override
	public void destroy() {
		
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean requestProductInfo(String sku) {
		return false;
	}

	@Override
	public boolean requestPurchase(String sku) {
		purchaseProductIds.add(sku);
		// The call returns at once; the outcome arrives later in onPurchaseResponse.
		RequestId requestId = PurchasingService.purchase(sku);
		requestIdToProductIdMap.put(requestId.toString(), sku);
		Log.e(NAME, "requestPurchase: " + sku + " " + requestId.toString());
		return true;
	}

	@Override
	public boolean restorePurchases() {
		Log.e(NAME, "restorePurchases");
		PurchasingService.getPurchaseUpdates(false);
		return true;
	}
	
	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		Log.e(NAME, "onProductDataResponse");
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Log.e(NAME, "onPurchaseResponse");
		Constants.PurchaseState purchaseState;
		
		// Successful and already-purchased both count as purchased; every other status is reported
		// as canceled rather than failed.
		switch(response.getRequestStatus()) {
			case SUCCESSFUL:
			case ALREADY_PURCHASED:
				purchaseState = Constants.PurchaseState.PURCHASED;
				break;
			default:
				purchaseState = Constants.PurchaseState.CANCELED;
				break;
		}
		
		String productId;
		
		if(response.getReceipt() != null)
			productId = response.getReceipt().getSku();
		else { // Without a receipt, recover the SKU from the request ID.
			productId = requestIdToProductIdMap.get(response.getRequestId().toString());	
		}
		
		Log.w(NAME, "onPurchaseResponse: " + purchaseState.toString());

		// Responses for SKUs not pending here are dropped. On a purchase, PURCHASED is followed by
		// COMPLETE.
		if(productId != null && purchaseProductIds.contains(productId)) {
			purchaseProductIds.remove(productId);
			NativeInterface.purchaseResponse(purchaseState, productId);
			
			if(purchaseState == Constants.PurchaseState.PURCHASED)
				NativeInterface.purchaseResponse(Constants.PurchaseState.COMPLETE, productId);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.e(NAME, "onPurchaseUpdatesResponse");
		
		// Each non-canceled receipt is reported as purchased. While more pages exist, the next
		// page is requested and the restore is reported complete only after the last one. Failed
		// statuses also report COMPLETE.
		switch(response.getRequestStatus()) {
			case SUCCESSFUL:
				for(Receipt receipt : response.getReceipts()) {
					if(!receipt.isCanceled()) {
						Log.w(NAME, "onPurchaseUpdatesResponse: " + Constants.PurchaseState.PURCHASED.toString());
						NativeInterface.purchaseResponse(Constants.PurchaseState.PURCHASED, receipt.getSku());
					}
				}
				
				if(response.hasMore())
					PurchasingService.getPurchaseUpdates(false);
				else
					NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
				break;
			default:
				NativeInterface.restoreResponse(Constants.RestoreState.COMPLETE);
				break;
		}
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		Log.e(NAME, "onUserDataResponse");
		
		// Only a successful user data reply starts a restore; other statuses are ignored.
		switch(response.getRequestStatus()) {
			case SUCCESSFUL:
				restorePurchases();
				break;
			default:
				break;
		}
	}
}
