/*
 * Routes reported events to the Flurry analytics library, starting its session on resume and
 * ending it on suspend.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class FlurryBloatware
	implements IActivityListener
{
	final String m_apiKey;

	private Context m_context;
	
	FlurryBloatware(String _apiKey, boolean _isDebugMode)
	{
		m_apiKey = _apiKey;
		// Logging is configured at construction, before init runs.
		FlurryAgent.setLogEnabled(_isDebugMode);
	}

	@Override
	public void onInitialize(Activity _activity)
	{
		FlurryAgent.init(_activity, m_apiKey);
		m_context = _activity;
	}

	@Override
	public void onShutdown()
	{
	}

	@Override
	public void onSuspend()
	{
		FlurryAgent.onEndSession(m_context);
	}

	@Override
	public void onResume()
	{
		FlurryAgent.onStartSession(m_context);
	}

	@Override
	public void onReport(long _context, String _command, String[] _parameters)
	{
		if (m_context == null)
			return;
		
		boolean isTimed = false;
		boolean isFinish = false;

		// A second parameter of "true" starts a timed event and "false" ends one, dropping the
		// first two parameters either way, so ["a","true","k","v"] logs a timed event with {k=v}.
		// Otherwise all parameters pair up as key, value from the start, and an odd trailing one
		// is ignored.
		if (_parameters.length > 1)
		{
			if (_parameters[1].equals("true"))
				isTimed = true;
			else if (_parameters[1].equals("false"))
				isFinish = isTimed = true;
			if (isTimed)
				_parameters = Arrays.copyOfRange(_parameters, 2, _parameters.length);
		}

		if (isFinish)
		{
			FlurryAgent.endTimedEvent(_command);
		}
		else if (_parameters.length == 0)
		{
			FlurryAgent.logEvent(_command, isTimed);
		}
		else
		{
			Map<String, String> dictionary = new HashMap<String, String>(_parameters.length >> 1);
			for (int i = 0; i + 1 < _parameters.length; i += 2)
				dictionary.put(_parameters[i], _parameters[i + 1]);
			FlurryAgent.logEvent(_command, dictionary, isTimed);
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
