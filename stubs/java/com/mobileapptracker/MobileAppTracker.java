// Stand-in for MobileAppTracker (HasOffers' attribution SDK): keeps its settings, the install referrer,
// sessions and measured events where a caller can read them back, and sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {
	private static MobileAppTracker instance;
	/** The install referrer, kept from before the app first runs. */
	public static String installReferrer;

	public final String conversionKey;
	public String packageName;
	public int sessions;
	public final List<MATEvent> events = new ArrayList<MATEvent>();

	private MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		this.conversionKey = conversionKey;
		this.packageName = context.getPackageName();
	}

	public static void init(Context context, String advertiserId, String conversionKey) {
		instance = new MobileAppTracker(context, advertiserId, conversionKey);
	}

	public static MobileAppTracker getInstance() {
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
	}

	public void setReferralSources(Activity activity) {
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void measureSession() {
		sessions++;
	}

	public void measureEvent(MATEvent event) {
		events.add(event);
	}
}
