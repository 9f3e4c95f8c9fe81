/*
 * Pushes an increasing frame count to the dispatch source on each display frame. Choreographer
 * callbacks are registered and removed through the main dispatch queue because
 * Choreographer.getInstance is bound to the calling thread's looper.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Choreographer;
import android.view.Choreographer.FrameCallback;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class KDDispatchSourceDisplayLink extends KDNativeDispatchSource implements FrameCallback {

	long m_frame;
	
	KDDispatchSourceDisplayLink(Context context) {
		super(context);
		KDNativeContext.dispatchMainQueue.post(new Runnable() {
			@Override
			public void run() {
				Choreographer.getInstance().postFrameCallback(KDDispatchSourceDisplayLink.this);
			}
		});
	}
	
	@Override
	public void Cancel() {
		KDNativeContext.dispatchMainQueue.post(new Runnable() {
			@Override
			public void run() {
				Choreographer.getInstance().removeFrameCallback(KDDispatchSourceDisplayLink.this);
			}
		});
		super.Cancel();
	}
	
	@Override
	public void doFrame(long frameTimeNanos) {
		// The first frame pushes 1; the callback re-registers each time because Choreographer
		// fires a callback only once.
		PushData(++m_frame);
		Choreographer.getInstance().postFrameCallback(this);
	}
}
