/*
 * Downloads the expansion files on its own thread and reports to an IDownloaderClient. run asks
 * the client's policy for the file list, and a Refusal ends the run with the state it carries. It
 * then makes the save folder, counts the bytes already in place, and fetches each missing file
 * through a partial file. The interrupt flag that requestAbortDownload sets is checked in the copy
 * loop, and run reads it to report cancelled rather than failed.
 */
package com.g5e;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches the expansion files that the client's policy names into the save folder, reporting its states
 * (numbered as Google Play's downloader numbers them) and its progress in bytes.
 */
public class ExpansionDownloader extends Thread {

	private final static String LOG_TAG = "g5downloader";

	/**
	 * The states this class and the policies report; STATE_STRINGS gives the text for every state
	 * from 1 to 19.
	 */
	public static final int STATE_FETCHING_URL = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_DOWNLOADING = 4;
	public static final int STATE_COMPLETED = 5;
	public static final int STATE_PAUSED_SDCARD_UNAVAILABLE = 14;
	public static final int STATE_FAILED_UNLICENSED = 15;
	public static final int STATE_FAILED_FETCHING_URL = 16;
	public static final int STATE_FAILED_CANCELED = 18;
	public static final int STATE_FAILED = 19;

	// The text of each state, from 1 (idle) to 19 (failed).
	private static final int[] STATE_STRINGS = {
		R.string.state_idle,
		R.string.state_fetching_url,
		R.string.state_connecting,
		R.string.state_downloading,
		R.string.state_completed,
		R.string.state_paused_network_unavailable,
		R.string.state_paused_by_request,
		R.string.state_paused_wifi_disabled,
		R.string.state_paused_wifi_unavailable,
		R.string.state_paused_wifi_disabled,
		R.string.state_paused_wifi_unavailable,
		R.string.state_paused_roaming,
		R.string.state_paused_network_setup_failure,
		R.string.state_paused_sdcard_unavailable,
		R.string.state_failed_unlicensed,
		R.string.state_failed_fetching_url,
		R.string.state_failed_sdcard_full,
		R.string.state_failed_cancelled,
		R.string.state_failed,
	};

	private final IDownloaderClient m_Client;

	public ExpansionDownloader(IDownloaderClient client) {
		super("ExpansionDownloader");
		m_Client = client;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		// State 4 reads index 3, the downloading text; 0, negative values and anything above 19
		// give the unknown text.
		return state >= 1 && state <= STATE_STRINGS.length ? STATE_STRINGS[state - 1] : R.string.state_unknown;
	}

	/** The app's OBB folder, where the expansion files are kept. */
	public static String getSaveFilePath(Context context) {
		// Built from the external storage root plus Android/obb/ plus the package name.
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
	}

	/**
	 * A file counts only at exactly the expected size; a file of the wrong size is deleted when
	 * deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context context, String fileName, long size, boolean deleteFileOnMismatch) {
		File file = new File(getSaveFilePath(context), fileName);
		if (file.exists()) {
			if (file.length() == size) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	/** Stops the download; the downloader reports it cancelled. */
	public void requestAbortDownload() {
		// The interrupt also ends a licence wait in GoogleExpansionPolicy, which then refuses with
		// the cancelled state.
		interrupt();
	}

	@Override
	public void run() {
		m_Client.onDownloadStateChanged(STATE_FETCHING_URL);
		List<IExpansionPolicy.ExpansionFile> files;
		try {
			files = m_Client.getExpansionPolicy().getExpansionFiles();
		} catch (IExpansionPolicy.Refusal r) {
			Log.w(LOG_TAG, r.getMessage());
			// The refusal's state tells the client why there are no files.
			m_Client.onDownloadStateChanged(r.state);
			return;
		}

		Context context = m_Client.getContext();
		File folder = new File(getSaveFilePath(context));
		// A folder that is missing and cannot be created is reported as the SD card being
		// unavailable.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			m_Client.onDownloadStateChanged(STATE_PAUSED_SDCARD_UNAVAILABLE);
			return;
		}

		long total = 0;
		long progress = 0;
		// The first pass deletes files of the wrong size and counts the right ones as done. With
		// files of 100 and 50 bytes where only the first is in place, total is 150 and progress
		// starts at 100.
		for (IExpansionPolicy.ExpansionFile f : files) {
			total += f.size;
			if (doesFileExist(context, f.name, f.size, true)) {
				progress += f.size;
			}
		}
		m_Client.onDownloadProgress(total, progress);

		try {
			for (IExpansionPolicy.ExpansionFile f : files) {
				// The second pass fetches only the files that are still missing, and progress
				// carries on from one file to the next.
				if (!doesFileExist(context, f.name, f.size, false)) {
					m_Client.onDownloadStateChanged(STATE_CONNECTING);
					progress = download(f, new File(folder, f.name), total, progress);
				}
			}
		} catch (IOException e) {
			// Cancelled only when aborted: a timeout is an InterruptedIOException too.
			Log.w(LOG_TAG, e.toString());
			m_Client.onDownloadStateChanged(isInterrupted() ? STATE_FAILED_CANCELED : STATE_FAILED);
			return;
		}
		m_Client.onDownloadStateChanged(STATE_COMPLETED);
	}

	// Fetches one file into a partial file beside it, which becomes the file only once whole.
	private long download(IExpansionPolicy.ExpansionFile f, File file, long total, long progress) throws IOException {
		File partial = new File(file.getPath() + ".part");
		HttpURLConnection http = (HttpURLConnection) new URL(f.url).openConnection();
		// Each timeout is 30 seconds; a read timeout throws SocketTimeoutException, which is an
		// InterruptedIOException.
		http.setConnectTimeout(30000);
		http.setReadTimeout(30000);
		try {
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(f.url + ": HTTP " + http.getResponseCode());
			}
			m_Client.onDownloadStateChanged(STATE_DOWNLOADING);
			InputStream in = http.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[16384];
				// read returns -1 at the end of the stream, which ends the loop; progress is
				// reported after every chunk is written.
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isInterrupted()) {
						throw new InterruptedIOException("download aborted");
					}
					out.write(buffer, 0, n);
					progress += n;
					m_Client.onDownloadProgress(total, progress);
				}
			} finally {
				out.close();
				in.close();
			}
			// The file appears only when the partial file has exactly the expected size and the
			// rename works; otherwise the download fails.
			if (partial.length() != f.size || !partial.renameTo(file)) {
				throw new IOException(f.url + ": got " + partial.length() + " bytes of " + f.size);
			}
		} finally {
			http.disconnect();
			// Runs on every path; after a rename, no partial file is left to delete.
			partial.delete();
		}
		return progress;
	}
}
