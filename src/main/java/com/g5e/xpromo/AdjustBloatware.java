/*
 * Adapts the Adjust attribution library to the activity listener callbacks. onInitialize builds a
 * sandbox or production config according to the debug flag and starts the library. Suspend and
 * resume pause and resume its session. Reported in-app purchases are sent as revenue events under
 * the token given at construction. Reports arriving before onInitialize are dropped because
 * m_config is still null.
 */
package com.g5e.xpromo;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

class AdjustBloatware
	implements IActivityListener
{
	final String m_apiKey;
	final boolean m_isDebugMode;
	final String m_purchaseToken;
	
	AdjustConfig m_config;
	
	AdjustBloatware(String _apiKey, boolean _isDebugMode, String _purchaseToken)
	{
		m_apiKey = _apiKey;
		m_isDebugMode = _isDebugMode;
		m_purchaseToken = _purchaseToken;
	}

	@Override
	public void onInitialize(Activity _activity)
	{
		m_config = new AdjustConfig(_activity, m_apiKey, m_isDebugMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
		m_config.setEventBufferingEnabled(true);
		if (m_isDebugMode)
			m_config.setLogLevel(LogLevel.DEBUG);
		Adjust.onCreate(m_config);
	}

	@Override
	public void onShutdown()
	{
	}

	@Override
	public void onSuspend()
	{
		Adjust.onPause();
	}

	@Override
	public void onResume()
	{
		Adjust.onResume();
	}

	@Override
	public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _purchaseToken)
	{
	}

	@Override
	public void onReport(long _context, String _command, String[] _args)
	{
		if (m_config == null)
			return;

		if (_command.equals("inapp_purchase"))
		{
			double value = 0;
			// The last argument is taken as revenue only when there are more than two arguments;
			// otherwise zero is sent. A non-numeric value throws NumberFormatException.
			if (_args.length > 2)
				value = Double.parseDouble(_args[_args.length - 1]);
			
			AdjustEvent adj_event = new AdjustEvent(m_purchaseToken);
			adj_event.setRevenue(value, "USD");
			
			Adjust.trackEvent(adj_event);
		}
	}

	@Override
	public void onShowOffer(String _offerID)
	{
	}
}
