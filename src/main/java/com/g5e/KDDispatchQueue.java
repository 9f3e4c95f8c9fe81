/*
 * Work queue tied to the looper of the constructing thread: post adds an item and schedules the
 * queue itself on that handler, and run drains every queued item. NativeWorkItem carries a native
 * context and function pair, invokes them when run, then returns itself to a pool of at most 64
 * instances.
 */
package com.g5e;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class KDDispatchQueue extends ConcurrentLinkedQueue<Runnable> implements Runnable {

	private final Handler handler = new Handler(Looper.myLooper());
	
	@Override
	public void run() {
		// Drops pending repeat posts of this queue, since one drain covers every item queued so
		// far.
		handler.removeMessages(0);
		// Items added while draining run in the same pass.
		for (Runnable workItem = poll(); workItem != null; workItem = poll())
			workItem.run();		
	}
	
	public void post(Runnable workItem) {		
		this.add(workItem);
		handler.post(this);
	}	
	
	static class NativeWorkItem implements Runnable {

		private static NativeWorkItem mPool;
		private static int mPoolSize = 0;
		
		public static NativeWorkItem obtain() {
			synchronized (NativeWorkItem.class) {
				if (mPool != null) {
					NativeWorkItem item = mPool;
	            	mPool = item.next;
	                item.next = null;	                
	                mPoolSize--;
	                return item;
	            }
				return new NativeWorkItem();
			}
		}
		
		public static NativeWorkItem obtain(long context, long function) {			
			NativeWorkItem item = obtain();
			item.context = context;
			item.function = function;
            return item;
		}
		
		public void recycle() {
			synchronized (NativeWorkItem.class) {
	            // Beyond 64 pooled items extras are left to the garbage collector; zeroed fields
	            // keep pooled items from holding old pointers.
	            if (mPoolSize < 64) {
	            	function = context = 0;
	                next = mPool;
	                mPool = this;	                
	                mPoolSize++;
	            }				
			}
		}
		
		@Override
		public void run() {
			invoke(context, function);
			// The item goes back to the pool right after invoke, so callers must not touch it once
			// it has run.
			recycle();
		}
		
		static native void invoke(long context, long function);
		
		long context;
		long function;
		private NativeWorkItem next;
	}	
}
