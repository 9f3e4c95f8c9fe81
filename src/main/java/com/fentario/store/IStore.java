/*
 * Billing operations that each store backend implements, letting callers start purchases and
 * restores without knowing which store is active.
 */
package com.fentario.store;

import android.content.Intent;

public interface IStore {
	void destroy();
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	
	boolean requestProductInfo(String sku);
	boolean requestPurchase(String sku);
	boolean restorePurchases();
}
