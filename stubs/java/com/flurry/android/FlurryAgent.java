// Stand-in for the Flurry SDK (analytics): keeps its session state, logged events with their parameters
// and ended timed events, and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
	/** One logged event. */
	public static class Event {
		public final Map<String, String> parameters;
		public final boolean timed;

		Event(Map<String, String> parameters, boolean timed) {
			this.parameters = parameters;
			this.timed = timed;
		}
	}

	public static boolean inSession;
	public static final List<Event> events = new ArrayList<Event>();
	public static final List<String> endedTimedEvents = new ArrayList<String>();

	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String key) {
	}

	public static void onStartSession(Context context) {
		inSession = true;
	}

	public static void onEndSession(Context context) {
		inSession = false;
	}

	/**
	 * Both logEvent overloads drop the event name, unlike Flurry, which records events by name.
	 */
	public static void logEvent(String name, boolean timed) {
		events.add(new Event(Collections.<String, String>emptyMap(), timed));
	}

	public static void logEvent(String name, Map<String, String> parameters, boolean timed) {
		events.add(new Event(parameters, timed));
	}

	public static void endTimedEvent(String name) {
		endedTimedEvents.add(name);
	}
}
