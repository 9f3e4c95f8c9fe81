package com.g5e;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper's work while a background thread gets on with its own. */
public final class MainLooper {
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Counted, not timed: this package's clock is Robolectric's, which stands still.
		for (int i = 0; i < 4000; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// Lets the other thread run between idles. 4000 rounds of 10 ms sleeps allow about 40
			// s of real time.
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
