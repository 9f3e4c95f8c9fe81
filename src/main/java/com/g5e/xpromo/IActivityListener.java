/*
 * Callbacks through which each third-party integration receives the activity lifecycle, reported
 * events, purchases and offer display.
 */
package com.g5e.xpromo;

import android.app.Activity;

interface IActivityListener 
{
	void onInitialize(Activity _activity);
	void onShutdown();
	
	void onSuspend();
	void onResume();

	void onReport(long _context, String _command, String[] _args);
	void onPurchase(Object _storeRequest, String _productId, final int _productCost, String _purchaseToken);
	
	void onShowOffer(String _offerID);
}
