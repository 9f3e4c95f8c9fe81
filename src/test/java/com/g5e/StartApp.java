package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.g5e.mythsoforion.android.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.RandomAccessFile;

/**
 * Opens the app as a user does, from its launcher activity, and prints what the screen shows: with the
 * expansion file in place, and without it. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	// The user opens the app and allows the storage access it asks for.
	static KDLauncherActivity open() {
		KDLauncherActivity launcher = KDLauncherActivityTest.launch(KDLauncherActivity.class);
		String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
		System.out.println("The launcher asks for " + String.join(", ", asked) + ": allowed");
		shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launcher.onRequestPermissionsResult(19229, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		return launcher;
	}

	@Test
	public void withTheExpansionFileInPlace() throws Exception {
		KDLauncherActivityTest.expansionFile().getParentFile().mkdirs();
		RandomAccessFile obb = new RandomAccessFile(KDLauncherActivityTest.expansionFile(), "rw");
		obb.setLength(KDLauncherActivityTest.OBB_SIZE);
		obb.close();

		KDLauncherActivity launcher = open();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		System.out.println("The launcher starts " + next.getComponent().getClassName()
				+ " with KD_OBB_PATH=" + next.getStringExtra("KD_OBB_PATH"));

		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		boolean keptOn = (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
		System.out.println("Main is " + (main.isFinishing() ? "finishing" : "resumed") + ", showing "
				+ ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getClass().getName()
				+ "; screen kept on: " + keptOn + "; the engine's data path: " + com.april.NativeInterface.dataPath);
	}

	@Test
	public void withoutTheExpansionFile() throws Exception {
		final KDLauncherActivity launcher = open();
		ViewGroup dashboard = launcher.getAbsoluteLayout();
		System.out.println("The download screen is up: " + dashboard.getChildAt(0).getClass().getSimpleName()
				+ " and " + dashboard.getChildAt(1).getClass().getSimpleName());
		MainLooper.idleUntil(() -> KDLauncherActivityTest.shownDialog() != null);
		System.out.println("Its status line reads: " + KDLauncherActivityTest.progressText(launcher));
		System.out.println("A message shows: " + shadowOf(KDLauncherActivityTest.shownDialog()).getMessage());
	}
}
