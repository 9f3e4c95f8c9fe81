/*
 * Checks KDNativeContext's dispatch calls with Natives.WorkItem shadowing the engine's work items,
 * so each run logs "invoke <first> <second> on <thread name>". Main-queue work is posted, not run
 * in place, and runs in order on the test's main thread; global-queue work, including delayed
 * work, runs on a thread named KDDispatchQueue.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Natives.WorkItem.class)
public class KDDispatchQueueTest {

	@Before
	public void reset() {
		Natives.reset();
	}

	@Test
	public void mainQueueRunsItsWorkInOrderOnTheMainLooper() throws Exception {
		String main = Thread.currentThread().getName();
		KDNativeContext.dispatchMainAsync(1, 10);
		KDNativeContext.dispatchMainAsync(2, 20);
		// Nothing has run yet: dispatchMainAsync only posts to the main looper.
		assertTrue(Natives.calls.isEmpty());
		MainLooper.idleUntil(() -> Natives.calls.size() == 2);
		assertEquals(Arrays.asList("invoke 1 10 on " + main, "invoke 2 20 on " + main), Natives.calls);
	}

	@Test
	public void globalQueuesRunTheirWorkOnTheirOwnThreads() throws Exception {
		KDNativeContext.dispatchGlobalAsync(0, 3, 30);
		// Even with its delay argument of 1000000 this item is expected to run while idleUntil
		// waits.
		KDNativeContext.dispatchGlobalAfter(2, 1000000, 4, 40);
		MainLooper.idleUntil(() -> Natives.calls.size() == 2);
		assertTrue(Natives.calls.contains("invoke 3 30 on KDDispatchQueue"));
		assertTrue(Natives.calls.contains("invoke 4 40 on KDDispatchQueue"));
	}
}
