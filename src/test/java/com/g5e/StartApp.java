package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.g5e.mythsoforion.android.Main;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Random;

/**
 * Opens the app as a user does, from its launcher activity, and prints what the screen shows: with the
 * expansion file in place, and without it, when the Google Play build asks Google Play for it and the
 * Amazon build (mvn -Pamazon) downloads it from G5's download server. Run by the README's start
 * commands, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	// The user opens the app and allows the storage access it asks for.
	static KDLauncherActivity open() {
		KDLauncherActivity launcher = KDLauncherActivityTest.launch(KDLauncherActivity.class);
		String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
		System.out.println("The launcher asks for " + String.join(", ", asked) + ": allowed");
		// Granted before the result is delivered, so a permission check made while handling it
		// sees the grant.
		shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Takes the permission screen off the started-activity queue, so the next one read is the
		// game.
		shadowOf(launcher).getNextStartedActivity(); // the permission screen, answered
		launcher.onRequestPermissionsResult(19229, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		return launcher;
	}

	// The launcher starts the game: what Main shows.
	static void mainStarts(KDLauncherActivity launcher) {
		Intent next = shadowOf(launcher).getNextStartedActivity();
		File obb = new File(next.getStringExtra("KD_OBB_PATH"));
		System.out.println("The launcher starts " + next.getComponent().getClassName()
				+ " with KD_OBB_PATH=" + obb + " (" + obb.length() + " bytes)");

		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		// Tests the single flag bit, since other window flags may also be set.
		boolean keptOn = (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
		System.out.println("Main is " + (main.isFinishing() ? "finishing" : "resumed") + ", showing "
				+ ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getClass().getName()
				+ "; screen kept on: " + keptOn + "; the engine's data path: " + com.april.NativeInterface.dataPath);
	}

	/**
	 * Stand-in for G5's download server, on this machine at the address the KD_OBB_URL meta-data names: it
	 * serves each expansion file that fsExtra.manifest lists, made here at its listed size.
	 */
	static HttpServer serveExpansionFiles(Context context) throws Exception {
		// Listens at the meta-data url's own host and port, so the download code reaches it
		// unchanged.
		URL server = new URL(KDUtils.getMetaDataString(context, G5ExpansionPolicy.URL_KEY));
		HttpServer http = HttpServer.create(new InetSocketAddress(server.getHost(), server.getPort()), 0);
		// The policy reads the files' names and sizes from fsExtra.manifest and places them on the server.
		for (IExpansionPolicy.ExpansionFile f : new G5ExpansionPolicy(context).getExpansionFiles()) {
			// Each file is held whole in memory with its size cast to int, so a listed size must
			// fit in an int.
			final byte[] file = new byte[(int) f.size];
			new Random().nextBytes(file);
			// Served at the path of the file's url. The length is sent up front, so the response
			// is not chunked.
			http.createContext(new URL(f.url).getPath(), exchange -> {
				exchange.sendResponseHeaders(200, file.length);
				exchange.getResponseBody().write(file);
				exchange.close();
			});
			System.out.println("G5's download server (stand-in) serves " + f.url + ", " + f.size + " bytes");
		}
		http.start();
		return http;
	}

	@Test
	public void withTheExpansionFileInPlace() throws Exception {
		KDLauncherActivityTest.expansionFile().getParentFile().mkdirs();
		RandomAccessFile obb = new RandomAccessFile(KDLauncherActivityTest.expansionFile(), "rw");
		// Only the length is set: the file has the expected size, and its contents are never
		// written.
		obb.setLength(KDLauncherActivityTest.OBB_SIZE);
		obb.close();

		KDLauncherActivity launcher = open();
		// Runs the launcher's queued work so that it starts Main.
		shadowOf(Looper.getMainLooper()).idle();
		mainStarts(launcher);
	}

	@Test
	public void withoutTheExpansionFile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("The app is installed as " + app.getPackageName());
		HttpServer server = app.getPackageName().contains(".amzn") ? serveExpansionFiles(app) : null;

		final KDLauncherActivity launcher = open();
		ViewGroup dashboard = launcher.getAbsoluteLayout();
		System.out.println("The download screen is up: " + dashboard.getChildAt(0).getClass().getSimpleName()
				+ " and " + dashboard.getChildAt(1).getClass().getSimpleName());
		((TextView) dashboard.getChildAt(1)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			public void afterTextChanged(Editable text) {
				System.out.println("Its status line reads: " + text);
			}
		});
		// The download runs on other threads. This waits until a dialog shows or the launcher
		// starts an activity.
		MainLooper.idleUntil(() -> KDLauncherActivityTest.shownDialog() != null || shadowOf(launcher).peekNextStartedActivity() != null);

		if (server == null) {
			System.out.println("A message shows: " + shadowOf(KDLauncherActivityTest.shownDialog()).getMessage());
		} else {
			// Stopped with no delay; the download is done by the time an activity has been
			// started.
			server.stop(0);
			ProgressBar bar = (ProgressBar) dashboard.getChildAt(0);
			System.out.println("Its progress bar stands at " + bar.getProgress() + " of " + bar.getMax());
			mainStarts(launcher);
		}
	}
}
