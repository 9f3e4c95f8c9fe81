/*
 * Starts the game's Main activity, an ActivityG5, under Robolectric with Natives.Context shadowing
 * the engine context, so the environment given to the engine is readable in Natives.env. The tests
 * check that the expansion file path reaches both april's NativeInterface and the engine, that an
 * unreadable path finishes the activity, that the keep-screen-on flag follows the system
 * screen-off timeout and touches, and that the hardware id and install time come from the running
 * app.
 */
package com.fentario.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.g5e.MainLooper;
import com.g5e.Natives;
import com.g5e.mythsoforion.android.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Natives.Context.class)
public class ActivityG5Test {

	/**
	 * A null path leaves the KD_OBB_PATH extra out, so Main starts with no expansion file.
	 */
	static ActivityController<Main> startMain(String obbPath) {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		if (obbPath != null) intent.putExtra("KD_OBB_PATH", obbPath);
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/**
	 * Being kept awake is read straight from the window's FLAG_KEEP_SCREEN_ON bit.
	 */
	static boolean keptAwake(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void expansionFileIsTheEnginesDataPathAndEnvironment() throws Exception {
		// A real, empty temporary file is enough for the path to be accepted; a path that does not
		// exist finishes the activity instead.
		File obb = File.createTempFile("main", ".obb");
		Main main = startMain(obb.getPath()).get();

		assertEquals(obb.getPath(), com.april.NativeInterface.dataPath);
		assertEquals(obb.getPath(), Natives.env.get("KD_OBB_PATH"));
		assertEquals("com.g5e.mythsoforion.android", Natives.env.get("KD_APP_ID"));
		// The GL view must be the first child of the content view.
		assertSame(main.glViewG5, ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(keptAwake(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void unreadableExpansionFileFinishesTheActivity() {
		Main main = startMain("/nonexistent/main.obb").get();
		assertTrue(main.isFinishing());
	}

	@Test
	public void screenSleepsAfterTheTimeoutAndATouchWakesIt() throws Exception {
		// Two seconds without a touch are left before the screen may sleep.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, (int) (ActivityG5.TIMEOUT - 2) * 1000);
		final Main main = startMain(null).get();
		assertTrue(keptAwake(main));

		// Waits until the flag clears on its own; by then glViewG5.Time has counted at least the 2
		// left before the timeout.
		MainLooper.idleUntil(() -> !keptAwake(main));
		assertTrue(main.glViewG5.Time >= 2);

		// A touch down resets the countdown, and the flag is set again.
		main.glViewG5.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		MainLooper.idleUntil(() -> keptAwake(main));
		main.onDestroy();
	}

	@Test
	public void hardwareIdAndInstallTimeComeFromTheRunningApp() throws Exception {
		// Set before Main starts, so the id seen through cags' NativeInterface is this value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		Main main = startMain(null).get();

		assertEquals("a1b2c3", com.fentario.cags.NativeInterface.getUniqueHardwareId());
		assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).firstInstallTime,
				com.fentario.cags.NativeInterface.getInstallTime());
		assertNotNull(com.april.NativeInterface.versionName);

		// a device without an ANDROID_ID is known by its device name
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// The id is looked up again on each call, so clearing ANDROID_ID after start makes it fall
		// back to Build.DEVICE.
		assertEquals(android.os.Build.DEVICE, com.fentario.cags.NativeInterface.getUniqueHardwareId());
	}
}
