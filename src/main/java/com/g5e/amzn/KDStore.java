/*
 * Connects the KD native store to the Amazon Appstore's PurchasingService. The constructor
 * registers this object as the purchasing listener. Each store call then starts an asynchronous
 * Appstore request, and the request id's string keys the waiting StoreProduct or StoreRequest. The
 * matching callback removes that entry and fills it or finishes it, so an answer whose id is not
 * in a map is ignored. A restore can span several pages, and the same request is re-keyed under
 * each page's id until the last page.
 */
package com.g5e.amzn;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeStore;
import com.g5e.KDStore.StoreProduct;
import com.g5e.KDStore.StoreRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The KD store's provider for the Amazon Appstore, through its PurchasingService.
 */
public class KDStore implements KDNativeStore.Provider, PurchasingListener {

	private final KDNativeStore.Context m_Context;
	// Requests waiting for the Appstore's answer, by its request id.
	private final Map<String, StoreRequest> m_Requests = new HashMap<String, StoreRequest>();
	// Products waiting for the Appstore's data, by its request id.
	private final Map<String, StoreProduct> m_Products = new HashMap<String, StoreProduct>();

	public KDStore(KDNativeStore.Context context) {
		m_Context = context;
		// Registering before any request is made lets every later answer reach the callbacks
		// below.
		PurchasingService.registerListener(context.getNative().getActivity().getApplicationContext(), this);
	}

	@Override
	public void Close() {
		// Answers that arrive after this find no entry and are ignored, so their pending products
		// and requests are left as they are.
		m_Requests.clear();
		m_Products.clear();
	}

	@Override
	public String GetAppLink() {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + m_Context.getNative().getActivity().getPackageName();
	}

	@Override
	public String GetTitle() {
		return "Amazon Appstore";
	}

	@Override
	public KDNativeStore.Product GetProduct(String _productID) {
		StoreProduct product = new StoreProduct(_productID);
		// The product is returned at once without details, which onProductDataResponse fills in
		// once the answer for this id arrives.
		m_Products.put(PurchasingService.getProductData(Collections.singleton(_productID)).toString(), product);
		return product;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product _product) {
		StoreRequest request = new StoreRequest(_product.GetID());
		m_Requests.put(PurchasingService.purchase(_product.GetID()).toString(), request);
		return request;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request _purchaseRequest, boolean _consumePurchase) {
		Receipt receipt = (Receipt) _purchaseRequest.GetNativeObject();
		// Only a request that carries a Receipt is reported as fulfilled; otherwise nothing is
		// sent to the Appstore.
		if (receipt != null) {
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		}
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		StoreRequest restore = new StoreRequest(null);
		// true asks for receipts from the start; the pages after the first use false to continue.
		m_Requests.put(PurchasingService.getPurchaseUpdates(true).toString(), restore);
		return restore;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		StoreProduct product = m_Products.remove(response.getRequestId().toString());
		// An unknown id, or a SKU missing from the answer, leaves the product's details unset.
		Product data = product != null ? response.getProductData().get(product.GetID()) : null;
		if (data != null) {
			product.setDetails(data.getTitle(), data.getDescription(), data.getPrice());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		StoreRequest request = m_Requests.remove(response.getRequestId().toString());
		if (request == null) return;
		Receipt receipt = response.getReceipt();
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL && receipt != null) {
			request.finish(m_Context, KDNativeStore.Request.KD_STORE_PURCHASED, receipt, receipt.getReceiptId(), null);
		} else {
			request.finish(m_Context, KDNativeStore.Request.KD_STORE_FAILED, null, null, m_Context.getString("store_purchase_failed"));
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		StoreRequest restore = m_Requests.remove(response.getRequestId().toString());
		if (restore == null) return;
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			restore.finish(m_Context, KDNativeStore.Request.KD_STORE_FAILED, null, null, m_Context.getString("store_restore_failed"));
			return;
		}
		for (Receipt receipt : response.getReceipts()) {
			if (!receipt.isCanceled()) {
				// Each receipt that is not canceled is reported as a new restored request for its
				// SKU, apart from the restore request itself.
				new StoreRequest(receipt.getSku()).finish(m_Context, KDNativeStore.Request.KD_STORE_RESTORED, receipt, receipt.getReceiptId(), null);
			}
		}
		if (response.hasMore()) {
			// The restore request stays pending under the next page's id and finishes without a
			// receipt after the last page.
			m_Requests.put(PurchasingService.getPurchaseUpdates(false).toString(), restore);
		} else {
			restore.finish(m_Context, KDNativeStore.Request.KD_STORE_RESTORED, null, null, null);
		}
	}
}
