/*
 * Keeps owned purchases keyed by SKU in the order they were added. A second purchase of the same
 * SKU replaces the first, and getAllPurchases returns a new list.
 */
package com.fentario.store.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {

	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
