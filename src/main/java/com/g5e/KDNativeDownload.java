/*
 * Wraps one system DownloadManager entry around an open cursor on its row. create builds and
 * enqueues a request, then hands its numeric id to query, which returns an object owning the
 * cursor. The progress and status getters re-run the cursor before reading, so each call sees the
 * manager's current values. GetState and GetLocalizedError turn the status and reason columns into
 * KD_DOWNLOAD_* codes and localized text. Finish moves or copies the finished file, and Finish and
 * Cancel both drop the entry from the manager; destroy closes the cursor and must come last.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.StringTokenizer;

public class KDNativeDownload
{
	/**
	 * Only query calls this, passing a cursor that is already on the download's single row.
	 */
	private KDNativeDownload(Context context, Cursor cursor)
	{
		m_Context = context;
		m_Cursor = cursor;
	}

	public void
	destroy()
	{
		// Every other method reads m_Cursor, so none of them can be used after this.
		m_Cursor.close();
	}

	private String
	getID()
	{
		// Gives the id as a decimal string, the same form that query parses back with
		// Long.parseLong.
		return String.valueOf(m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
	}

	public String
	GetURL()
	{
		// Reads the row as it stands, without requery.
		return m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	}

	public long
	GetBytes()
	{
		// requery re-runs the query and leaves the cursor off its row, so it has to be moved back
		// to the first row before any column is read.
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	}

	public long
	GetBytesTotal()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		// The manager reports -1 here until the server's size is known.
		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	}

	public int
	GetState()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		// A pending download counts as running, and any status not listed throws KD_EINVAL.
		switch (m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)))
		{
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				return KD_DOWNLOAD_RUNNING;

			case DownloadManager.STATUS_PAUSED:
				return KD_DOWNLOAD_PAUSED;

			case DownloadManager.STATUS_SUCCESSFUL:
				return KD_DOWNLOAD_COMPLETED;

			case DownloadManager.STATUS_FAILED:
				return KD_DOWNLOAD_FAILED;

			default:
				throw new KDNativeError(KDNativeError.KD_EINVAL);
		}
	}

	public String
	GetLocalizedError()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		// The reason column holds a paused reason or an error reason, depending on the status; any
		// value not listed falls through to null.
		switch (m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_REASON)))
		{
			case DownloadManager.PAUSED_WAITING_TO_RETRY:
				return KDUtils.getLocalized("download_paused_network_unavailable");

			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
				return KDUtils.getLocalized("download_paused_network_unavailable");

			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
				return KDUtils.getLocalized("download_paused_wifi_unavailable");

			case DownloadManager.PAUSED_UNKNOWN:
				return KDUtils.getLocalized("download_paused");


			case DownloadManager.ERROR_CANNOT_RESUME:
				return KDUtils.getLocalized("download_failed_cannot_resume");

			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				return KDUtils.getLocalized("download_failed_fetching_url");

			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				return KDUtils.getLocalized("download_failed_file_already_exists");

			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				return KDUtils.getLocalized("download_failed_media_not_found");

			case DownloadManager.ERROR_FILE_ERROR:
				return KDUtils.getLocalized("download_failed_file_missing_body");

			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				return KDUtils.getLocalized("download_failed_sdcard_full");

			case DownloadManager.ERROR_UNKNOWN:
				return KDUtils.getLocalized("download_failed");
		}

		// Null means there is no message to show, for example while the download is running or
		// after it succeeded.
		return null;
	}

	public void
	Cancel()
	{
		DownloadManager downloadManager = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The id comes from the row as last read; ids do not change, so no requery is needed.
		long guid = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));

		downloadManager.remove(guid);
	}

	public void
	Finish(String path)
		throws IOException
	{
		DownloadManager downloadManager = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		long guid = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		File dst = new File(path);

		try
		{
			// The file URI is turned into a File. If it is not a file URI, File(URI) throws
			// IllegalArgumentException and the code falls back to copying.
			File src = new File(URI.create(downloadManager.getUriForDownloadedFile(guid).toString()));

			// renameTo fails, for example, across file systems; the false result is turned into
			// the same exception so that there is one fallback path.
			if (!src.renameTo(dst))
				throw new IllegalArgumentException();
		}
		catch (IllegalArgumentException e)
		{
			// the downloaded file could not be renamed, so copy its contents instead
			try (ParcelFileDescriptor src = downloadManager.openDownloadedFile(guid);
				FileInputStream input = new FileInputStream(src.getFileDescriptor());
				FileOutputStream output = new FileOutputStream(dst))
			{
				// Copies the whole file, getStatSize bytes starting at offset 0, channel to
				// channel.
				input.getChannel().transferTo(0, src.getStatSize(), output.getChannel());
			}
		}
		finally
		{
			// Runs after a move, after a copy, and also when the copy throws IOException, so the
			// manager entry is removed in every case.
			downloadManager.remove(guid);
		}
	}

	/**
	 * headers is a block of "Name: value" lines separated by CR/LF, or null for none.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static KDNativeDownload
	create(KDNativeContext nativeContext, String urlString, String headers, boolean useMeteredConnection)
	{
		DownloadManager downloadManager = (DownloadManager) nativeContext.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		Uri url = Uri.parse(urlString);

		DownloadManager.Request request = new DownloadManager.Request(url);

		if (headers != null)
		{
			// Each of '\r' and '\n' counts as a delimiter, so blank lines are skipped. For "A:
			// 1\r\nB: 2" the headers become A=1 and B=2, each line split at its first ": ".
			StringTokenizer tok = new StringTokenizer(headers, "\r\n");

			while (tok.hasMoreTokens())
			{
				String line = tok.nextToken();

				int isep = line.indexOf(": ");

				request.addRequestHeader(line.substring(0, isep), line.substring(isep + 2));
			}
		}

		request.setVisibleInDownloadsUi(false);
		// The file goes to the root of the app's external files dir. A URL ending in "/pack.zip"
		// is saved as "pack.zip.G5_download".
		request.setDestinationInExternalFilesDir(nativeContext.getActivity(), null, url.getLastPathSegment() + ".G5_download");

		// On older releases, metered use is expressed through network types: Wi-Fi always, plus
		// mobile only when the caller allows it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			request.setAllowedOverMetered(useMeteredConnection);
		}
		else
		{
			int flags = DownloadManager.Request.NETWORK_WIFI;
			if (useMeteredConnection) flags |= DownloadManager.Request.NETWORK_MOBILE;

			request.setAllowedNetworkTypes(flags);
		}

		// Hiding the notification needs this permission; without it the request keeps the
		// manager's default visibility.
		if (nativeContext.checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"))
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

		long guid = downloadManager.enqueue(request);

		return query(nativeContext, String.valueOf(guid));
	}

	public static KDNativeDownload
	query(KDNativeContext nativeContext, String guid)
	{
		DownloadManager downloadManager = (DownloadManager) nativeContext.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		// An empty id is rejected as KD_ENOENT before parseLong; text that is not numeric throws
		// NumberFormatException.
		if (guid.isEmpty())
			throw new KDNativeError(KDNativeError.KD_ENOENT);

		DownloadManager.Query query = new DownloadManager.Query();

		query.setFilterById(Long.parseLong(guid));

		Cursor cur = downloadManager.query(query);

		// On success the cursor's ownership passes to the new object. Otherwise it is closed here
		// and the missing download is reported as KD_ENOENT.
		if (cur != null && cur.moveToFirst())
			return new KDNativeDownload(nativeContext.getActivity(), cur);
		else
		{
			if (cur != null)
				cur.close();

			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}
	}

	/**
	 * These are the values GetState returns.
	 */
	public static final int KD_DOWNLOAD_RUNNING = 0;		// Still downloading.
	public static final int KD_DOWNLOAD_PAUSED = 1;			// Paused.
	public static final int KD_DOWNLOAD_COMPLETED = 2;		// Completed successfully.
	public static final int KD_DOWNLOAD_FAILED = 3;			// Completed unsuccessfully.

	/**
	 * Used only to get the DownloadManager system service.
	 */
	final Context	m_Context;
	final Cursor	m_Cursor;
}
