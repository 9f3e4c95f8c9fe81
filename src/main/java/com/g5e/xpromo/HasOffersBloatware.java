/*
 * Reports sessions and purchases to the MobileAppTracker library. onInitialize creates the shared
 * tracker and configures it, allowing duplicate events only in debug mode and optionally
 * overriding the package name. Each resume measures a session, and each purchase becomes a revenue
 * event. onShutdown clears the tracker, after which purchases are ignored.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.List;

class HasOffersBloatware
	implements IActivityListener
{
	final String m_apiKey;
	final boolean m_isDebugMode;
	final String m_packageNameOverride;
	
	private MobileAppTracker m_tracker;
	
	HasOffersBloatware(String _apiKey, boolean _isDebugMode, String _packageNameOverride)
	{
		m_apiKey = _apiKey;
		m_isDebugMode = _isDebugMode;
		m_packageNameOverride = _packageNameOverride;
	}

	@Override
	public void onInitialize(Activity _activity)
	{
		MobileAppTracker.init(_activity, "MAT_ADVERTISER_ID", m_apiKey);
		m_tracker = MobileAppTracker.getInstance();
		m_tracker.setDebugMode(m_isDebugMode);
		m_tracker.setAllowDuplicates(m_isDebugMode);
		m_tracker.setReferralSources(_activity);
		
		if ((m_packageNameOverride != null) && !m_packageNameOverride.isEmpty())
			m_tracker.setPackageName(m_packageNameOverride);
	}

	@Override
	public void onShutdown()
	{
		m_tracker = null;
	}

	@Override
	public void onSuspend()
	{
	}

	@Override
	public void onResume()
	{
		m_tracker.measureSession();
	}

	@Override
	public void onReport(long _context, String _command, String[] _parameters)
	{
	}

	@Override
	public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _purchaseToken)
	{
		if ((m_tracker == null) || (_productId == null))
			return;

		MATEvent event = new MATEvent("inapp_purchase:" + _productId);
		// Cost arrives in hundredths, so 199 becomes 1.99 US dollars, used both as event revenue
		// and as the single item's unit price.
		event = event.withRevenue(_productCost*0.01).withCurrencyCode("USD");
		
		String receipt = null;
		String signature = null;
		
		// When the store request is a Bundle, its purchase data and signature strings are attached
		// as the receipt. Other request types send the event without one.
		if ((_storeRequest != null) && (_storeRequest instanceof Bundle))
		{
			receipt = ((Bundle) _storeRequest).getString("INAPP_PURCHASE_DATA");
			signature = ((Bundle) _storeRequest).getString("INAPP_DATA_SIGNATURE");
			event = event.withReceipt(receipt, signature);
		}

		List<MATEventItem> items = new ArrayList<MATEventItem>(); 
		items.add(new MATEventItem(_productId).withUnitPrice(_productCost*0.01).withQuantity(1));
		event = event.withEventItems(items);
		
		m_tracker.measureEvent(event);
	}

	@Override
	public void onShowOffer(String _offerID)
	{
	}
}
