/*
 * Fans each broadcast out to receivers named in this receiver's manifest meta-data. On the first
 * onReceive it instantiates every class listed under a key beginning with "forward.", then passes
 * each broadcast to all of them in turn. Failures are logged per receiver, so one missing class or
 * crashing receiver does not stop the rest.
 */
package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CompositeBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Null until the first broadcast. onReceive creates the list before LoadReceivers runs, since
	 * LoadReceivers adds to it.
	 */
	protected ArrayList<BroadcastReceiver> m_receivers;

	protected void LoadReceivers(Context _context)
	{
		try
		{
			ActivityInfo info = _context.getPackageManager().getReceiverInfo(new ComponentName(_context, getClass()), PackageManager.GET_META_DATA);

			if ((info != null) && (info.metaData != null) && (info.metaData.keySet() != null))
			{
				Bundle bundle = info.metaData;
				for (String key : bundle.keySet())
				{
					if (key.startsWith("forward."))
					{
						String className = bundle.getString(key);
						Log.i("CompositeBroadcastReceiver", "Receiver found: \"" + className + "\".");
						try
						{
							// Each class needs a public no-argument constructor. A class that
							// cannot be found, built or cast is logged and skipped.
							BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(className).newInstance();
							m_receivers.add(receiver);
						}
						catch (Exception e)
						{
							Log.e("CompositeBroadcastReceiver", "Unable to load class: " + className + ".");
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			Log.e("CompositeBroadcastReceiver", "Unable to get receivers info.");
			t.printStackTrace();
		}
	}
	
	@Override
	public void onReceive(Context _context, Intent _intent)
	{
		if (m_receivers == null)
		{
			m_receivers = new ArrayList<BroadcastReceiver>();
			LoadReceivers(_context);
		}
		
		for (BroadcastReceiver receiver : m_receivers)
		{
			try
			{
				// Copies this receiver's pending result onto the delegate by reflection, so result
				// or async calls the delegate makes act on the current broadcast. If reflection
				// fails, the delegate still receives the broadcast.
				Method mGetPR = BroadcastReceiver.class.getDeclaredMethod("getPendingResult");
				Method mSetPR = BroadcastReceiver.class.getDeclaredMethod("setPendingResult", mGetPR.getReturnType());
				mSetPR.invoke(receiver, mGetPR.invoke(this));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			
			try
			{
				receiver.onReceive(_context, _intent);
			}
			catch (Throwable t)
			{
				Log.e("CompositeBroadcastReceiver", "Forwarding to " + receiver.getClass().getName() + " failed.");
				t.printStackTrace();
			}
		}
	}
}
