/*
 * Turns system memory trim callbacks into pressure levels pushed to the dispatch source, and
 * handles onLowMemory as running-critical.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public class KDDispatchSourceMemoryPressure extends KDNativeDispatchSource implements ComponentCallbacks2 {
	
	public static final int KD_DISPATCH_MEMORYPRESSURE_NORMAL = 1;
	public static final int KD_DISPATCH_MEMORYPRESSURE_WARN = 2;
	public static final int KD_DISPATCH_MEMORYPRESSURE_CRITICAL = 4;	

	KDDispatchSourceMemoryPressure(Context context) {
		super(context);
		m_Context.registerComponentCallbacks(this);
	}
	
	@Override
	public void Cancel() {
		m_Context.unregisterComponentCallbacks(this);
		super.Cancel();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
		onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
	}

	@Override
	public void onTrimMemory(int level) {
		// Each event pushes 0 and then the level. RUNNING_LOW pushes 0 then 2 (WARN);
		// RUNNING_CRITICAL and every higher level, such as UI_HIDDEN, push 0 then 4. Lower levels
		// such as RUNNING_MODERATE push nothing, and NORMAL is never pushed.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			PushData(0);
			PushData(KD_DISPATCH_MEMORYPRESSURE_CRITICAL);			
		}
		else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			PushData(0);
			PushData(KD_DISPATCH_MEMORYPRESSURE_WARN);			
		}
	}	
}
