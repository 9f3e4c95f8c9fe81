/*
 * Asks Google Play's licence checker for access and blocks the downloader thread on a latch until
 * an answer comes. When access is allowed, the extras list the files as FILE_NAMEn, FILE_SIZEn and
 * FILE_URLn, numbered from 1. When access is refused, or the wait is interrupted, a Refusal
 * carries the unlicensed or cancelled state.
 */
package com.g5e;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Google Play builds: the expansion files' names, sizes and addresses come with Google Play's licence
 * response. An unlicensed app gets none.
 */
public class GoogleExpansionPolicy implements IExpansionPolicy {

	private final Context m_Context;

	public GoogleExpansionPolicy(Context context) {
		m_Context = context;
	}

	@Override
	public List<ExpansionFile> getExpansionFiles() throws Refusal {
		final List<ExpansionFile> files = new ArrayList<ExpansionFile>();
		// A one-element array lets the anonymous callback record the answer for the waiting
		// thread.
		final boolean[] licensed = new boolean[1];
		final CountDownLatch answered = new CountDownLatch(1);

		new LicenseChecker(m_Context).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(Map<String, String> extras) {
				// Reads 1, 2 and onward, stopping at the first number with no FILE_URL; with
				// FILE_URL1 and FILE_URL2 present, two files are listed.
				for (int i = 1; extras.containsKey("FILE_URL" + i); ++i) {
					files.add(new ExpansionFile(extras.get("FILE_NAME" + i),
							Long.parseLong(extras.get("FILE_SIZE" + i)), extras.get("FILE_URL" + i)));
				}
				licensed[0] = true;
				answered.countDown();
			}

			@Override
			public void dontAllow(int reason) {
				answered.countDown();
			}
		});

		try {
			// Blocks until allow or dontAllow counts down; requestAbortDownload's interrupt breaks
			// this wait.
			answered.await();
		} catch (InterruptedException e) {
			throw new Refusal(ExpansionDownloader.STATE_FAILED_CANCELED, "licence check interrupted");
		}
		if (!licensed[0]) {
			throw new Refusal(ExpansionDownloader.STATE_FAILED_UNLICENSED, "Google Play refused the licence");
		}
		return files;
	}
}
