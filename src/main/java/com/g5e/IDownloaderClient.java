package com.g5e;

import android.content.Context;

/**
 * What the expansion file downloader reports to, and asks for the files it fetches.
 */
public interface IDownloaderClient {
	Context getContext();

	IExpansionPolicy getExpansionPolicy();

	/** One of ExpansionDownloader's states. */
	void onDownloadStateChanged(int newState);

	/** Bytes of all the expansion files, and how many of them are in place. */
	void onDownloadProgress(long overallTotal, long overallProgress);
}
