// Stand-in for G5's build of the Pushwoosh SDK (push notifications): it keeps the device's id, its
// registration and the tags it is given, registers with no server and sends nothing.
package g5e.pushwoosh;

import android.content.Context;
import android.content.SharedPreferences;

import g5e.pushwoosh.internal.utils.RegistrationPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {
	public interface SendPushTagsCallBack {
	}

	private static PushManager instance;

	/** Every tag sent so far, by name. */
	public static final Map<String, Object> tags = new HashMap<String, Object>();

	public final Context context;
	public boolean registered;

	private PushManager(Context context) {
		this.context = context;
	}

	public static PushManager getInstance(Context context) {
		if (instance == null || instance.context != context) {
			instance = new PushManager(context);
		}
		return instance;
	}

	public void onStartup(Context context) {
	}

	public void registerForPushNotifications() {
		registered = true;
	}

	/** The device's Pushwoosh id: made once and kept in the registration settings. */
	public static String getPushwooshHWID(Context context) {
		SharedPreferences prefs = RegistrationPrefs.get(context);
		String hwid = prefs.getString("hwid", null);
		if (hwid == null) {
			hwid = UUID.randomUUID().toString();
			prefs.edit().putString("hwid", hwid).commit();
		}
		return hwid;
	}

	public static void sendTags(Context context, Map<String, Object> newTags, SendPushTagsCallBack callback) {
		tags.putAll(newTags);
	}
}
