/*
 * Starts the Chartboost ad library from onInitialize and forwards the activity lifecycle to it,
 * pairing pause with stop and start with resume. The activity stored in onInitialize is the one
 * used in every later lifecycle call, so onInitialize must run first.
 */
package com.g5e.xpromo;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

import java.lang.reflect.Constructor;

class ChartboostBloatware
	implements IActivityListener
{
	final String m_appId;
	final String m_appSig;
	
	private Activity m_activity;
	
	ChartboostBloatware(String _appId, String _appSignature)
	{
		m_appId = _appId;
		m_appSig = _appSignature;
	}

	@Override
	public void onInitialize(Activity _activity)
	{
		try
		{
			// Tries the library's three-argument constructor through reflection first. If that
			// constructor is absent or fails, it falls back to startWithAppId.
			Constructor<Chartboost> ctor = Chartboost.class.getDeclaredConstructor(Activity.class, String.class, String.class);
			ctor.setAccessible(true);
			ctor.newInstance(_activity, m_appId, m_appSig);
		}
		catch (Throwable t)
		{
			Chartboost.startWithAppId(_activity, m_appId, m_appSig);
		}
		
		Chartboost.onCreate(_activity);
		m_activity = _activity;
	}

	@Override
	public void onShutdown()
	{
		Chartboost.onDestroy(m_activity);
	}

	@Override
	public void onSuspend()
	{
		Chartboost.onPause(m_activity);
		Chartboost.onStop(m_activity);
	}

	@Override
	public void onResume()
	{
		Chartboost.onStart(m_activity);
		Chartboost.onResume(m_activity);
	}

	@Override
	public void onReport(long _context, String _command, String[] _args)
	{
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
