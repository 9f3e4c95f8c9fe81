/*
 * Scheduled thread pool with a core size of one more than the processor count, e.g. 9 threads on 8
 * processors. Every thread is named KDDispatchQueue and gets the given priority, which must be a
 * valid Thread priority. Rejected tasks go to CallerRunsPolicy.
 */
package com.g5e;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class KDDispatchExecutor extends ScheduledThreadPoolExecutor {

	private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private final static int CORE_POOL_SIZE = CPU_COUNT + 1;
    private final static RejectedExecutionHandler HANDLER = new ThreadPoolExecutor.CallerRunsPolicy();

    public KDDispatchExecutor(final int priority) {
		super(CORE_POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread result = new Thread(r, "KDDispatchQueue");
				result.setPriority(priority);
				return result;
			}
		}, HANDLER);
	}		
}
