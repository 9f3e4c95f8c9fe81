// Stand-in for the Adjust SDK (ad attribution service): keeps its configuration, session state, install
// referrer and tracked events where a caller can read them back, and sends nothing.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
	public static AdjustConfig config;
	public static boolean resumed;
	public static String referrer;
	public static final List<AdjustEvent> trackedEvents = new ArrayList<AdjustEvent>();

	public static void onCreate(AdjustConfig adjustConfig) {
		config = adjustConfig;
	}

	public static void onResume() {
		resumed = true;
	}

	public static void onPause() {
		resumed = false;
	}

	/**
	 * This only records the event; Adjust itself sends it.
	 */
	public static void trackEvent(AdjustEvent event) {
		trackedEvents.add(event);
	}
}
