// Stand-in for the Amazon Appstore in-app purchasing API (a billing service). There is no Appstore here,
// so it answers unpaid: user data SUCCESSFUL, product data with the products listed, purchase updates
// SUCCESSFUL with the receipts owned, a purchase FAILED. No product is listed until a test's own call to
// addProduct() lists it, and nothing is owned until a test's own call to pay() buys it. Answers reach
// the registered listener on the main looper, as the Appstore's do.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
	private static PurchasingListener listener;
	/** The products listed in the Appstore, by SKU. */
	private static final Map<String, Product> products = new HashMap<String, Product>();
	/** Receipts paid for and not yet fulfilled, by SKU. */
	private static final Map<String, Receipt> owned = new LinkedHashMap<String, Receipt>();
	/** Receipt ids of the fulfilled purchases. */
	public static final List<String> fulfilled = new ArrayList<String>();

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	/** Pays for a SKU, as a customer would in the Appstore: only a test calls this. */
	public static Receipt pay(String sku) {
		Receipt receipt = new Receipt(sku);
		owned.put(sku, receipt);
		return receipt;
	}

	/** Lists a product in the Appstore, as its developer would: only a test calls this. */
	public static void addProduct(Product product) {
		products.put(product.getSku(), product);
	}

	public static RequestId getProductData(Set<String> skus) {
		final RequestId requestId = new RequestId();
		final Map<String, Product> found = new HashMap<String, Product>();
		for (String sku : skus) {
			if (products.containsKey(sku)) {
				found.put(sku, products.get(sku));
			}
		}
		answer(new Runnable() {
			public void run() {
				listener.onProductDataResponse(new ProductDataResponse(requestId, found));
			}
		});
		return requestId;
	}

	public static void getUserData() {
		answer(new Runnable() {
			public void run() {
				listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL));
			}
		});
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId requestId = new RequestId();
		final List<Receipt> receipts = new ArrayList<Receipt>(owned.values());
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
						PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts));
			}
		});
		return requestId;
	}

	public static RequestId purchase(String sku) {
		final RequestId requestId = new RequestId();
		final Receipt receipt = owned.get(sku);
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(new PurchaseResponse(requestId, receipt != null
						? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED, receipt));
			}
		});
		return requestId;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		if (result == FulfillmentResult.FULFILLED) {
			for (Receipt receipt : owned.values()) {
				if (receipt.getReceiptId().equals(receiptId)) {
					owned.remove(receipt.getSku());
					fulfilled.add(receiptId);
					return;
				}
			}
		}
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
