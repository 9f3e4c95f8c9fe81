// Stand-in for the april engine's Android layer (com.april): what the activity hands the engine.
package com.april;

public class NativeInterface {
	/** The april activity, from its construction on. */
	public static Activity aprilActivity = null;
	/** The running activity, from its onCreate on. */
	public static android.app.Activity activity = null;
	public static String packageName = "";
	public static String versionName = "";
	/** Where the engine reads the game's data from. */
	public static String dataPath = "";
}
