// Stand-in for the Chartboost SDK (ad service): keeps the app's ids and the activity's lifecycle state,
// shows no ad and sends nothing.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	public static String appId;
	public static String appSignature;
	/** The last lifecycle call: "create", "start", "resume", "pause", "stop" or "destroy". */
	public static String state;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Chartboost.appId = appId;
		Chartboost.appSignature = appSignature;
	}

	public static void onCreate(Activity activity) {
		state = "create";
	}

	public static void onStart(Activity activity) {
		state = "start";
	}

	public static void onResume(Activity activity) {
		state = "resume";
	}

	public static void onPause(Activity activity) {
		state = "pause";
	}

	public static void onStop(Activity activity) {
		state = "stop";
	}

	public static void onDestroy(Activity activity) {
		state = "destroy";
	}
}
