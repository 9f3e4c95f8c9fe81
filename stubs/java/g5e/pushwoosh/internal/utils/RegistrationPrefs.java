// Stand-in for G5's build of the Pushwoosh SDK (push notifications): the registration settings, kept in
// the app's preferences.
package g5e.pushwoosh.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class RegistrationPrefs {
	private static final String PREFERENCES = "g5e.pushwoosh";

	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setProjectId(Context context, String projectId) {
		get(context).edit().putString("projectId", projectId).commit();
	}

	public static void setApplicationId(Context context, String applicationId) {
		get(context).edit().putString("applicationId", applicationId).commit();
	}
}
