/*
 * Robolectric tests of game downloads through the system download manager. KDNativeContext creates
 * and looks up downloads, KDNativeDownload reads their state from a cursor, and KDDownloadReceiver
 * handles the completion broadcast. Each test creates a download, then changes its state by
 * editing the request held by the shadow manager, and reads the result back through the download's
 * getters. ShadowDownloads adds what the code needs from the cursor: a requery that succeeds, a
 * reason column filled from a static map, and the file uri.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KDNativeDownloadTest.ShadowDownloads.class)
public class KDNativeDownloadTest {

	/**
	 * The system's download manager, as Robolectric's, with what its cursor lacks there: requery (its rows
	 * are live), the reason column, and the downloaded file's uri.
	 */
	@Implements(DownloadManager.class)
	public static class ShadowDownloads extends ShadowDownloadManager {
		/**
		 * Reason codes keyed by download id, which tests fill in directly; an id with no entry
		 * reads back as reason 0.
		 */
		static final Map<Long, Integer> reasons = new HashMap<Long, Integer>();

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			// Wraps Robolectric's cursor so that a status change made after the query is still
			// read. requery returns true without rebuilding anything, and the wrapped rows are
			// read as they stand.
			return new CursorWrapper(super.query(query)) {
				@Override
				public boolean requery() {
					return true;
				}

				@Override
				public int getInt(int column) {
					// Only the reason column is redirected, using the row's own id. For example, a
					// download stored with PAUSED_QUEUED_FOR_WIFI under its id reads back that
					// constant.
					if (column == getColumnIndex(DownloadManager.COLUMN_REASON)) {
						Integer reason = reasons.get(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
						return reason != null ? reason : 0;
					}
					return super.getInt(column);
				}
			};
		}

		@Implementation
		protected Uri getUriForDownloadedFile(long id) {
			// The downloaded file's uri is the destination the request was queued with, taken from
			// the request's shadow.
			return ((ShadowRequest) Shadow.extract(getRequest(id))).getDestination();
		}
	}

	Application app;
	KDNativeContext context;
	DownloadManager manager;

	@Before
	public void startActivity() {
		app = RuntimeEnvironment.getApplication();
		// Each test gets a fresh activity, wrapped in the context that the code under test is
		// given.
		context = new KDNativeContext(Robolectric.buildActivity(Activity.class).setup().get());
		manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	static long id(KDNativeDownload download) {
		// The download manager id, read from the download's own cursor row.
		return download.m_Cursor.getLong(download.m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	}

	ShadowDownloadManager.ShadowRequest request(KDNativeDownload download) {
		// The shadow of the request that the manager holds for this download. Tests set its
		// status, sizes and file through it to control what the download reports.
		return Shadow.extract(((ShadowDownloads) Shadow.extract(manager)).getRequest(id(download)));
	}

	@Test
	public void downloadIsQueuedWithItsHeadersAndReportsItsProgress() {
		// Headers are passed as one string of CRLF-separated "Name: value" lines and are expected
		// back as name/value pairs. A false third argument leaves metered networks disallowed.
		KDNativeDownload download = context.kdCreateDownload("http://127.0.0.1/levels.pak", "Authorization: Bearer t\r\nX-Game: orion", false);
		ShadowDownloadManager.ShadowRequest request = request(download);
		assertEquals(Arrays.asList(Pair.create("Authorization", "Bearer t"), Pair.create("X-Game", "orion")), request.getRequestHeaders());
		assertFalse(request.getAllowedOverMetered());
		// The download goes to a temporary file named after the url's last segment plus a suffix,
		// not to its final place.
		assertTrue(request.getDestination().getPath().endsWith("levels.pak.G5_download"));

		request.setStatus(DownloadManager.STATUS_RUNNING);
		request.setTotalSize(2048);
		request.setBytesSoFar(512);
		// Looked up by its id as a decimal string, the download mirrors the request: running, 512
		// of 2048 bytes, and no error text.
		KDNativeDownload queried = context.kdQueryDownload(String.valueOf(id(download)));
		assertEquals("http://127.0.0.1/levels.pak", queried.GetURL());
		assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, queried.GetState());
		assertEquals(512, queried.GetBytes());
		assertEquals(2048, queried.GetBytesTotal());
		assertNull(queried.GetLocalizedError());
	}

	@Test
	public void stoppedDownloadTellsWhy() {
		KDNativeDownload download = context.kdCreateDownload("http://127.0.0.1/levels.pak", null, true);
		request(download).setStatus(DownloadManager.STATUS_PAUSED);
		// Paused and failed downloads turn the manager's reason into a string key for localized
		// text, one key per state checked here.
		ShadowDownloads.reasons.put(id(download), DownloadManager.PAUSED_QUEUED_FOR_WIFI);
		assertEquals(KDNativeDownload.KD_DOWNLOAD_PAUSED, download.GetState());
		assertEquals("download_paused_wifi_unavailable", download.GetLocalizedError());

		request(download).setStatus(DownloadManager.STATUS_FAILED);
		ShadowDownloads.reasons.put(id(download), DownloadManager.ERROR_INSUFFICIENT_SPACE);
		assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, download.GetState());
		assertEquals("download_failed_sdcard_full", download.GetLocalizedError());
	}

	@Test
	public void unknownDownloadIsNoSuchEntry() {
		// Both an empty id and an id the manager never issued must raise KD_ENOENT instead of
		// returning a download.
		for (String id : new String[] { "", "404" }) {
			try {
				context.kdQueryDownload(id);
				fail();
			} catch (KDNativeError e) {
				assertEquals(KDNativeError.KD_ENOENT, e.code);
			}
		}
	}

	@Test
	public void cancelledDownloadIsRemoved() {
		KDNativeDownload download = context.kdCreateDownload("http://127.0.0.1/levels.pak", null, true);
		// Cancelling removes the request from the manager entirely rather than leaving a stopped
		// entry.
		download.Cancel();
		assertEquals(0, ((ShadowDownloads) Shadow.extract(manager)).getRequestCount());
	}

	@Test
	public void finishedDownloadIsMovedToItsPlace() throws Exception {
		KDNativeDownload download = context.kdCreateDownload("http://127.0.0.1/levels.pak", null, true);
		File downloaded = new File(request(download).getDestination().getPath());
		downloaded.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(downloaded);
		writer.write("level data");
		writer.close();
		request(download).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		File target = new File(app.getFilesDir(), "levels.pak");
		// Finish moves the data to the given path, deletes the temporary file and drops the
		// request from the manager.
		download.Finish(target.getPath());
		assertEquals("level data", new String(Files.readAllBytes(target.toPath())));
		assertFalse(downloaded.exists());
		assertEquals(0, ((ShadowDownloads) Shadow.extract(manager)).getRequestCount());
	}

	@Test
	public void completedDownloadRelaunchesTheLauncherButAFailedOneDoesNot() throws Exception {
		KDNativeDownload download = context.kdCreateDownload("http://127.0.0.1/levels.pak", null, true);
		// The same completion broadcast the system would send, naming this download's id.
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id(download));

		request(download).setStatus(DownloadManager.STATUS_FAILED);
		// The completion of a failed download starts no activity.
		new KDDownloadReceiver().onReceive(app, complete);
		assertNull(shadowOf(app).getNextStartedActivity());

		request(download).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		new KDDownloadReceiver().onReceive(app, complete);
		// A successful download starts the launcher activity.
		assertEquals(KDLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The launcher then starts Main, which brings the running game forward instead of stacking a second one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(
				new ComponentName(app, "com.g5e.mythsoforion.android.Main"), 0).launchMode);
	}
}
