/*
 * Starts KDNativeActivity with Natives.Context and Natives.Activity shadowing the engine, so its
 * native calls are logged in order in Natives.calls. On a w800dp-h480dp screen onCreateNative gets
 * the package id followed by "-2x", on the default screen the id alone; pause and resume reach the
 * engine after creation. Notification entries saved in shared preferences show up in HomeManager's
 * widget.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;

import com.amazon.device.home.HomeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Natives.Context.class, Natives.Activity.class })
public class KDNativeActivityTest {

	@Before
	public void reset() {
		Natives.reset();
		// KDUtils caches display metrics; invalidating them makes each test's screen qualifiers
		// take effect.
		KDUtils.invalidateDisplayMetrics(null);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void startsTheEngineAndReachesItOnPauseAndResume() {
		// Entries are separated by a newline; the first becomes the primary text of the widget's
		// first list entry.
		RuntimeEnvironment.getApplication().getSharedPreferences("notifications.herowidget", 0)
				.edit().putString("entries", "Your fleet is back\nCollect the loot").commit();

		ActivityController<KDNativeActivity> controller = Robolectric.buildActivity(KDNativeActivity.class).setup();
		assertEquals(Arrays.asList("kdInitNative", "onCreateNative com.g5e.mythsoforion.android -2x", "onResumeNative"), Natives.calls);
		assertEquals("Your fleet is back", HomeManager.getInstance(null).widget.groups.get(0).listEntries.get(0).primaryText);

		controller.pause();
		assertEquals("onPauseNative", Natives.calls.get(3));
	}

	@Test
	public void smallDisplayStartsAtSingleSize() {
		// Only create runs, so after kdInitNative the second call is onCreateNative with no size
		// suffix.
		Robolectric.buildActivity(KDNativeActivity.class).create();
		assertEquals("onCreateNative com.g5e.mythsoforion.android", Natives.calls.get(1));
	}
}
