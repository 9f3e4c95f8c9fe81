/*
 * Loads the native library named by the android.app.lib_name meta-data, or "main" when none is
 * set, and starts the shared KDNativeContext. Lifecycle events go to native methods, while
 * configuration, activity-result and permission events go to that context. On destroy it tears
 * down the native side, stops the context and ends the whole process.
 */
package com.g5e;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class KDNativeActivity
extends KDActivity
implements ActivityCompat.OnRequestPermissionsResultCallback {

	private final KDNativeContext m_NativeContext;
	private final BackupManager m_BackupManager;
	/**
	 * Set only after loadLibrary succeeds; it guards the native teardown calls in onDestroy.
	 */
	private boolean m_LibraryLoaded;

	public KDNativeActivity() {
		m_NativeContext = new KDNativeContext(this);
		m_BackupManager = new BackupManager(this);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Any Throwable here, such as a missing library, is printed and finishes the activity, and
		// super.onCreate still runs afterwards.
		try {
			String libname = KDUtils.getMetaDataString(this,
					"android.app.lib_name");
			if (libname == null) {
				libname = "main";
			}
			System.loadLibrary(libname);
			m_LibraryLoaded = true;
			m_NativeContext.start();
			KDNativeNotification.init(this);
			List<String> args = new ArrayList<>();
			args.add(getPackageName());

			// Pass "-2x" when the display is at least 720x480 in either orientation.
			DisplayMetrics dm = KDUtils.getDisplayMetrics(this);
			// For example, 800x480 passes in either orientation, while 1280x400 fails because its
			// shorter side is below 480.
			if (Math.max(dm.widthPixels, dm.heightPixels) >= 720
					&& Math.min(dm.widthPixels, dm.heightPixels) >= 480) {
				args.add("-2x");
			}
			onCreateNative(args.toArray(new String[args.size()]));
		} catch (Throwable e) {
			e.printStackTrace();
			finish();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// without the library there is nothing native to tear down
		if (m_LibraryLoaded)
			onDestroyNative();
		super.onDestroy();
		if (m_LibraryLoaded)
			m_NativeContext.stop();
		// Ending the process means no native state outlives this activity, so a later launch
		// starts from a fresh process.
		System.runFinalization();
		System.exit(0);
	}

	@Override
	protected void onResume() {
		onResumeNative();
		super.onResume();
	}

	@Override
	protected void onPause() {
		onPauseNative();
		super.onPause();

		// Once the activity is finishing, tear it down right away.
		if (isFinishing()) {
			m_Handler.post(new Runnable() {
				@Override
				public void run() {
					onDestroy();
				}
			});
		}
		m_BackupManager.dataChanged();
	}

	@Override
	public void onBackPressed() {
		// Do absolutely nothing.
	}

	@Override
	public boolean onSearchRequested() {
		// Search is consumed by returning true, except on devices whose manufacturer string
		// matches the literal, where default handling applies.
		return "Amazon".equals(Build.MANUFACTURER) ?
				super.onSearchRequested() : true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		m_NativeContext.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		m_NativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private native void onPauseNative();
	private native void onCreateNative(String[] args);
	private native void onDestroyNative();
	private native void onResumeNative();

}
