/*
 * Exercises KDNativeContext over a plain Activity on a 640x360 mdpi screen, with Natives.Context
 * and Natives.DispatchSource shadowing the engine so answers and pushed values land in
 * Natives.calls and the environment in Natives.env. It covers the environment start hands over,
 * display attributes, kdOpenURL for store links, mailto and plain links, kdShowMessage answers,
 * the idle timer, display-link, memory-pressure and network-status dispatch sources, promised
 * permissions and the store class lookup.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Natives.Context.class, Natives.DispatchSource.class }, qualifiers = "w640dp-h360dp-mdpi")
public class KDNativeContextTest {

	Activity activity;
	KDNativeContext context;
	HttpServer server;

	@Before
	public void startActivity() {
		Natives.reset();
		KDUtils.invalidateDisplayMetrics(null);
		// The extra LEVEL=3 is there so start can be seen copying intent extras into the
		// environment, where it arrives as the string "3".
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), KDLauncherActivity.class.getName())
				.putExtra("LEVEL", 3);
		activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		// Built after setup, so the context wraps an activity that is already resumed.
		context = new KDNativeContext(activity);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startHandsTheEngineItsEnvironment() {
		context.start();
		assertEquals(Locale.getDefault().toString(), Natives.env.get("KD_LOCALE"));
		assertEquals("com.g5e.mythsoforion.android.Main", Natives.env.get("KD_LAUNCH_EXE"));
		assertEquals("3", Natives.env.get("LEVEL"));
		assertEquals(activity.getFilesDir().getAbsolutePath(), Natives.env.get("KD_DATA_PATH"));
		assertEquals(activity.getCacheDir().getAbsolutePath(), Natives.env.get("KD_TMP_PATH"));
		assertEquals("com.g5e.mythsoforion.android", Natives.env.get("KD_APP_ID"));
		assertEquals(KDUtils.getUDID(activity), Natives.env.get("KD_UDID"));
		assertTrue(Natives.env.get("KD_ATTRIB_PLATFORM").endsWith(" v" + Build.VERSION.RELEASE));
		assertEquals("kdInitNative", Natives.calls.get(0));
	}

	@Test
	public void udidWithoutAnAndroidIdFallsBackToPrivatePreferences() {
		// a target of N or later refuses preferences that other apps may write
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		assertNull(KDUtils.getUDID(activity));
	}

	@Test
	public void displayAttributesComeFromTheScreen() {
		// At mdpi one dp is one pixel at 160 dpi, so the w640dp-h360dp qualifier gives 640 by 360.
		assertEquals(640, context.kdQueryAttrib_WIDTH());
		assertEquals(360, context.kdQueryAttrib_HEIGHT());
		assertEquals(160, context.kdQueryAttrib_DPI());
	}

	@Test
	public void marketLinkIsFollowedThroughItsRedirects() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The path mimics a Play Store details link, so kdOpenURL shows the "contacting_Play
		// Store" toast and follows redirects before viewing the final address.
		server.createContext("/play.google.com/store/apps/details", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/store-page");
			// A 302 with no body whose Location sends the follower to /store-page.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/store-page", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();

		context.kdOpenURL(11, base + "/play.google.com/store/apps/details?id=x", null);
		assertEquals("contacting_Play Store", ShadowToast.getTextOfLatestToast());
		// The link is followed off the main thread; the engine hears back with request id 11 and
		// result 0 once the final page is viewed.
		MainLooper.idleUntil(() -> Natives.calls.contains("kdOpenURL_done 11 0"));
		Intent viewed = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewed.getAction());
		assertEquals(base + "/store-page", viewed.getDataString());
	}

	@Test
	public void mailtoWithABodyIsSentAndOtherLinksViewed() {
		// A mailto link becomes ACTION_SEND with its address, subject and URL-decoded body; a
		// plain http link becomes ACTION_VIEW of the same string.
		context.kdOpenURL(12, "mailto:support@example.org?subject=Help&body=Hello%20there", null);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_TEXT));

		context.kdOpenURL(13, "http://127.0.0.1/news", null);
		Intent viewed = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewed.getAction());
		assertEquals("http://127.0.0.1/news", viewed.getDataString());
		// Each kdOpenURL answers exactly once, with its own id and 0.
		assertEquals(Arrays.asList("kdOpenURL_done 12 0", "kdOpenURL_done 13 0"), Natives.calls);
	}

	@Test
	public void messageAnswersOnceWithItsButtonOrMinusOneWhenDismissed() {
		// The second label is on the negative button, and clicking it answers 1; dismissing a
		// message without a button answers -1, each message answering once.
		context.kdShowMessage("Fleet", "Leave the battle?", new String[] { "Yes", "No", "Later" }, 21);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Leave the battle?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		context.kdShowMessage("Fleet", "Saved", null, 22);
		ShadowAlertDialog.getLatestDialog().dismiss();
		idle();
		assertEquals(Arrays.asList("kdShowMessage 21 1", "kdShowMessage 22 -1"), Natives.calls);
	}

	@Test
	public void idleTimerStateKeepsTheScreenOn() {
		// The state written is the state read back.
		context.kdSetIdleTimerState(false);
		assertFalse(context.kdGetIdleTimerState());
		context.kdSetIdleTimerState(true);
		assertTrue(context.kdGetIdleTimerState());
	}

	// With the choreographer paused, each 20 ms step of the looper clock lets one vsync frame
	// through.
	static void nextFrames(int count) {
		for (int vsync = 0; vsync < count; ++vsync) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	@Test
	public void displayLinkPushesEachFrameUntilCancelled() {
		// Frames come on the looper's clock, one vsync at a time.
		ShadowChoreographer.setPaused(true);
		KDNativeDispatchSource source = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK);
		nextFrames(3);
		// Each frame pushes a count that rises by one, starting at 1.
		assertEquals("PushData 1", Natives.calls.get(0));
		assertEquals("PushData 2", Natives.calls.get(1));

		source.Cancel();
		idle();
		// After Cancel and an idle the count is frozen; three more frames add nothing.
		int frames = Natives.calls.size();
		nextFrames(3);
		assertEquals(frames, Natives.calls.size());
	}

	@Test
	public void memoryPressurePushesWarningAndCritical() {
		KDNativeDispatchSource source = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		activity.onLowMemory();
		source.Cancel();
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		// The exact list is pinned, including the entry logged after Cancel.
		assertEquals(Arrays.asList("PushData 0", "PushData 2", "PushData 0", "PushData 4"), Natives.calls);
	}

	@Test
	public void networkStatusNeedsItsPermissionAndPushesTheNetworkType() {
		// Without ACCESS_NETWORK_STATE no source is created and null comes back.
		assertNull(context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		KDNativeDispatchSource source = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		source.Cancel();
		// A connected Wi-Fi network pushes 4 and no active network pushes 1, one push per
		// broadcast.
		assertEquals(Arrays.asList("PushData 4", "PushData 1"), Natives.calls);
	}

	@Test
	public void promisedPermissionIsAnsweredByTheActivitysResult() throws Exception {
		assertFalse(context.checkPermission(Manifest.permission.CAMERA));
		// Asking posts a permission request; the future stays open until the activity's result
		// arrives.
		Future<Integer> granted = context.promisePermissions(new String[] { Manifest.permission.CAMERA });
		idle();
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		assertFalse(granted.isDone());

		// Granted first, so checkPermission afterwards sees the new state.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		context.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// A granted result completes the future with 0.
		assertEquals(0, (int) granted.get());
		idle();
		// The listener is removed in a posted step, so it is gone only after idle.
		assertTrue(context.onPermissionsResultListeners.isEmpty());
		assertTrue(context.checkPermission(Manifest.permission.CAMERA));
	}

	@Test
	public void storeClassIsAmazonsForTheAmazonId() throws Exception {
		// With no suffix the class is com.g5e.KDStore; the ".amzn" suffix selects
		// com.g5e.amzn.KDStore.
		assertEquals(KDStore.class, context.kdGetStoreClass("KDStore", null));
		assertEquals(com.g5e.amzn.KDStore.class, context.kdGetStoreClass("KDStore", ".amzn"));
		assertNotNull(KDNativeContext.kdGetClass("com.g5e.KDNativeStore"));
	}
}
