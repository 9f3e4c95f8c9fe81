/*
 * Runs KDLauncherActivity, which asks for the storage permission, looks for expansion files under
 * ExpansionDownloader's save path, and then either starts Main with their paths or fetches them
 * through its IExpansionPolicy. Progress shows on its dashboard and failures end in a dialog. The
 * plain launcher, finding no files, ends unlicensed; AmazonBuild swaps in G5ExpansionPolicy, which
 * reads its URL from the KD_OBB_URL meta-data that tests point at a local HttpServer. Asynchronous
 * steps are waited on with MainLooper.idleUntil and read back through Robolectric shadows.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.g5e.mythsoforion.android.Main;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class KDLauncherActivityTest {

	/**
	 * The main file's name in the save path; patchFileIsPassedBesideTheMainFile builds the patch
	 * name by swapping the "main." prefix for "patch.".
	 */
	static final String OBB = "main.1.com.g5e.mythsoforion.android.obb";
	/**
	 * 65536 bytes; the progress bar counts in 256-byte units, so a full file shows 65536 >> 8 =
	 * 256.
	 */
	static final int OBB_SIZE = 65536;

	/** An Amazon build of the launcher: its expansion files come from G5's download server. */
	public static class AmazonBuild extends KDLauncherActivity {
		@Override
		public IExpansionPolicy getExpansionPolicy() {
			return new G5ExpansionPolicy(this);
		}
	}

	HttpServer server;
	/**
	 * Holds a stalling server halfway through the file; stopServer counts it down so a handler
	 * blocked in await returns before the server stops.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopServer() {
		release.countDown();
		if (server != null) server.stop(0);
	}

	static File expansionFile() {
		return new File(ExpansionDownloader.getSaveFilePath(RuntimeEnvironment.getApplication()), OBB);
	}

	static <T extends KDLauncherActivity> T launch(Class<T> launcher) {
		// The intent names KDLauncherActivity even when the AmazonBuild subclass is built.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), KDLauncherActivity.class.getName());
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Serves the expansion file on this machine; with {@code stall}, half of it until released. */
	void serveExpansionFile(final boolean stall) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/obb/" + OBB, exchange -> {
			// The full length is announced up front, so a transfer that stops halfway is an
			// unfinished download, not a short file.
			exchange.sendResponseHeaders(200, OBB_SIZE);
			OutputStream out = exchange.getResponseBody();
			try {
				// Half the bytes are sent and flushed so the downloader reaches its downloading
				// state before any stall.
				out.write(new byte[OBB_SIZE / 2]);
				out.flush();
				if (stall) release.await();
				out.write(new byte[OBB_SIZE / 2]);
			} catch (Exception e) {
				// the downloader hung up
			}
			exchange.close();
		});
		server.start();
		// Writes into the package's mutable meta-data so the launcher reads the server URL as if
		// the manifest gave it.
		metaData().putString("KD_OBB_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/obb");
	}

	/** The application's meta-data, as the manifest gives it. */
	static Bundle metaData() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
	}

	static String progressText(KDLauncherActivity launcher) {
		AbsoluteLayout dashboard = launcher.getAbsoluteLayout();
		// Child 1 of the dashboard holds the status text; child 0 is the progress bar.
		return ((TextView) dashboard.getChildAt(1)).getText().toString();
	}

	/** Clicks a dialog's button; its listener runs on the main looper. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog shownDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one has been dismissed.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void filesInPlaceStartMainWithTheirPath() throws Exception {
		File obb = expansionFile();
		// A file of exactly OBB_SIZE already in place, so nothing is downloaded and Main starts at
		// once.
		obb.getParentFile().mkdirs();
		RandomAccessFile f = new RandomAccessFile(obb, "rw");
		f.setLength(OBB_SIZE);
		f.close();

		KDLauncherActivity launcher = launch(KDLauncherActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertEquals(obb.getAbsolutePath(), started.getStringExtra("KD_OBB_PATH"));
		// The launcher finishes itself after handing over to Main.
		assertTrue(launcher.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void patchFileIsPassedBesideTheMainFile() throws Exception {
		// With storage denied the launcher waits for the permission answer before looking for
		// files, which leaves time to add the patch asset.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		KDLauncherActivity launcher = launch(KDLauncherActivity.class);
		// the manifest names the main file; a patch file joins it while the storage permission is asked for
		KDLauncherActivity.AssetDescriptor patch = new KDLauncherActivity.AssetDescriptor();
		patch.file = new File(OBB.replace("main.", "patch."));
		// m_Assets is private, so reflection is the only way to add the patch descriptor.
		Field assets = KDLauncherActivity.class.getDeclaredField("m_Assets");
		assets.setAccessible(true);
		((Collection<KDLauncherActivity.AssetDescriptor>) assets.get(launcher)).add(patch);
		File obb = expansionFile(), patchFile = new File(obb.getParentFile(), patch.file.getName());
		obb.getParentFile().mkdirs();
		RandomAccessFile f = new RandomAccessFile(obb, "rw");
		f.setLength(OBB_SIZE);
		f.close();
		patchFile.createNewFile();

		// Answers with the request code the launcher is expected to handle; granting resumes the
		// file check with both assets known.
		launcher.onRequestPermissionsResult(19229, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(obb.getAbsolutePath(), started.getStringExtra("KD_OBB_PATH"));
		// The patch file's path travels in its own extra next to the main path.
		assertEquals(patchFile.getAbsolutePath(), started.getStringExtra("KD_OBB_PATCH_PATH"));
	}

	@Test
	public void missingFilesOnGooglePlayEndUnlicensed() throws Exception {
		// No files and no download URL override, so the plain launcher's policy refuses and both
		// the dialog and the dashboard show state_failed_unlicensed.
		KDLauncherActivity launcher = launch(KDLauncherActivity.class);
		MainLooper.idleUntil(() -> shownDialog() != null);

		assertEquals(launcher.getString(R.string.state_failed_unlicensed), shadowOf(shownDialog()).getMessage().toString());
		assertEquals(launcher.getString(R.string.state_failed_unlicensed), progressText(launcher));
		// The neutral button closes the failure dialog and finishes the launcher.
		click(shownDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void amazonBuildDownloadsFromItsServerThenStartsMain() throws Exception {
		serveExpansionFile(false);
		final AmazonBuild launcher = launch(AmazonBuild.class);
		// Waits for Main to be started, which happens only after the whole file is written.
		MainLooper.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);

		assertEquals(OBB_SIZE, expansionFile().length());
		assertEquals(expansionFile().getAbsolutePath(), shadowOf(launcher).getNextStartedActivity().getStringExtra("KD_OBB_PATH"));
		ProgressBar bar = (ProgressBar) launcher.getAbsoluteLayout().getChildAt(0);
		// Both max and progress are the byte counts shifted right by 8: 65536 >> 8 = 256 for each.
		assertEquals(OBB_SIZE >> 8, bar.getMax());
		assertEquals(OBB_SIZE >> 8, bar.getProgress());
	}

	@Test
	public void amazonBuildWithoutADownloadServerCantFetchTheFiles() throws Exception {
		// Without KD_OBB_URL the policy has nowhere to fetch from and the dialog shows
		// state_failed_fetching_url.
		metaData().remove("KD_OBB_URL");
		AmazonBuild launcher = launch(AmazonBuild.class);
		MainLooper.idleUntil(() -> shownDialog() != null);
		assertEquals(launcher.getString(R.string.state_failed_fetching_url), shadowOf(shownDialog()).getMessage().toString());
	}

	@Test
	public void backDialogNoAbortsTheDownload() throws Exception {
		// The stall keeps the download mid-flight while back is pressed.
		serveExpansionFile(true);
		final AmazonBuild launcher = launch(AmazonBuild.class);
		final String downloading = launcher.getString(R.string.state_downloading);
		MainLooper.idleUntil(() -> downloading.equals(progressText(launcher)));

		launcher.onBackPressed();
		// During a download the back dialog's neutral button aborts it; release then lets the
		// server handler end against a downloader that has hung up.
		click(shownDialog(), AlertDialog.BUTTON_NEUTRAL);
		release.countDown();

		final String cancelled = launcher.getString(R.string.state_failed_cancelled);
		// An aborted download ends cancelled and finishing, leaving neither the finished file nor
		// the ".part" file behind.
		MainLooper.idleUntil(() -> cancelled.equals(progressText(launcher)));
		assertTrue(launcher.isFinishing());
		assertFalse(expansionFile().exists());
		assertFalse(new File(expansionFile().getPath() + ".part").exists());
	}

	@Test
	public void stalledDownloadTimesOutAsFailedNotCancelled() throws Exception {
		// Never released during the test, so the downloader gives up on its own and reports
		// state_failed, not state_failed_cancelled.
		serveExpansionFile(true);
		final AmazonBuild launcher = launch(AmazonBuild.class);
		final String failed = launcher.getString(R.string.state_failed);
		MainLooper.idleUntil(() -> failed.equals(progressText(launcher)));
		assertEquals(failed, shadowOf(shownDialog()).getMessage().toString());
	}

	@Test
	public void backDialogCancelStaysAndYesCloses() throws Exception {
		KDLauncherActivity launcher = launch(KDLauncherActivity.class);
		launcher.onBackPressed();
		AlertDialog dialog = shownDialog();
		// With no download running, back asks with text_close: negative only dismisses the dialog,
		// positive finishes the launcher.
		assertEquals(launcher.getString(R.string.text_close), shadowOf(dialog).getMessage().toString());

		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(launcher.isFinishing());

		launcher.onBackPressed();
		click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void refusedStoragePermissionExplainsAndCloses() {
		// With storage denied the launcher asks for WRITE_EXTERNAL_STORAGE; a denied answer shows
		// state_failed_media_not_found and the neutral button finishes.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		KDLauncherActivity launcher = launch(KDLauncherActivity.class);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);

		launcher.onRequestPermissionsResult(19229, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(launcher.getString(R.string.state_failed_media_not_found), shadowOf(shownDialog()).getMessage().toString());
		click(shownDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(launcher.isFinishing());
	}
}
