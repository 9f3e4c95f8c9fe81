/*
 * Initializes the Fiksu tracking library with the application and debug flag, and uploads reported
 * in-app purchases as the first purchase event type in US dollars. Reports before onInitialize are
 * ignored because m_context is still null.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import com.fiksu.asotracking.FiksuTrackingManager;

class FiksuBloatware
	implements IActivityListener
{
	private boolean m_isDebugMode;
	private Context m_context;
	
	FiksuBloatware(String _apiKey, boolean _isDebugMode)
	{
		m_isDebugMode = _isDebugMode;
	}

	@Override
	public void onInitialize(Activity _activity)
	{
		FiksuTrackingManager.initialize(_activity.getApplication());
		FiksuTrackingManager.setDebugModeEnabled(m_isDebugMode);
		m_context = _activity;
	}

	@Override
	public void onShutdown()
	{
	}

	@Override
	public void onSuspend()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onReport(long _context, String _command, String[] _args)
	{
		if (m_context == null)
			return;

		if (_command.equals("inapp_purchase"))
		{
			double value = 0;
			// Revenue comes from the last argument only when more than two are given; otherwise it
			// is zero.
			if (_args.length > 2)
				value = Double.parseDouble(_args[_args.length - 1]);
			
			FiksuTrackingManager.uploadPurchase(m_context, FiksuTrackingManager.PurchaseEvent.EVENT1, value, "USD");
		}
	}

	@Override
	public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _purchaseToken)
	{
	}

	@Override
	public void onShowOffer(String _offerID)
	{
	}
}
