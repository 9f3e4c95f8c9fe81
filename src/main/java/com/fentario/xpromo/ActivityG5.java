/*
 * Hosts the native runtime and keeps the screen on only while the user has been active recently.
 * onCreate starts a KDNativeContext before the base setup, onDestroy stops it, and activity and
 * permission results are forwarded to it. onResume resets the idle counter in glViewG5 and starts
 * a one-second timer that increments it on the UI thread. Touches reset that counter in the view,
 * and the keep-screen-on flag is dropped once idle seconds reach TIMEOUT minus the system
 * screen-off timeout.
 */
package com.fentario.xpromo;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import com.april.Activity;
import com.april.GLSurfaceView;
import com.g5e.KDNativeContext;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityG5 extends Activity {

	/**
	 * Total idle seconds (120) before the screen may turn off, counting the system's own
	 * screen-off delay.
	 */
	protected static final float TIMEOUT = 10.0f * 12;

	protected KDNativeContext kdNativeContext = null;

	protected GLSurfaceViewG5 glViewG5 = null;
	protected GLSurfaceView createGlView() {
		glViewG5 = new GLSurfaceViewG5(this);
		return glViewG5;
	}

	/**
	 * Returns the KD_OBB_PATH extra, converted with toString, when it is present and non-empty;
	 * otherwise it returns the base class path.
	 */
	public String createDataPath() {
		// Optional data path passed as an intent extra
		Intent intentFromManifest = getIntent();
		if (intentFromManifest != null) {
			Bundle bundle = intentFromManifest.getExtras();
			if (bundle != null) {
				Object pathObject = bundle.get("KD_OBB_PATH");
				if (pathObject != null) {
					String optionalPath = pathObject.toString();
					if (optionalPath != null && !optionalPath.isEmpty()) {
						return optionalPath;
					}
				}
			}
		}
		return super.createDataPath();
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The native context is started before super.onCreate. On any Throwable, the context is
		// cleared and the activity is finished.
		if (kdNativeContext == null) {
			try {
				kdNativeContext = new KDNativeContext(this);
				kdNativeContext.start();
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				kdNativeContext = null;
				this.finish();
			}
		}
		super.onCreate(savedInstanceState);
	}

	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (kdNativeContext != null) {
			kdNativeContext.stop();
			kdNativeContext = null;
		}
		super.onDestroy();
	}

	/**
	 * Tecla atras de Android
	 */
	@Override
	public void onBackPressed() {
	}

	protected Timer timer = null;
	protected void onResume() {
		runOnUiThread(new Runnable() {
			public void run() {
				// force=true reapplies the flag even if keepAwake is already true.
				glViewG5.Time = 0.0f;
				setKeepAwake(true, true);
			}
		});
		// The timer is created once and reused across resumes; onDestroy cancels it.
		if (timer == null) {
			timer = new Timer("Cags-Wake-Lock-Timer");
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							glViewG5.Time += 1.0f;
							// The setting is in milliseconds and defaults to 0. With 30000, this
							// gives 30, so the flag clears at Time 90 and the system turns the
							// screen off about 30 s later, near the 120 s mark.
							int screenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) / 1000;
							setKeepAwake(glViewG5.Time < TIMEOUT - screenTimeout);
						}
					});
				}
			}, 1000, 1000);
		}
		super.onResume();
	}

	protected boolean keepAwake = false;
	/**
	 * The flag is always cleared before it is re-added. Without force, nothing happens unless the
	 * value changes.
	 */
	protected void setKeepAwake(final boolean value, final boolean force) {
		if ((keepAwake != value) || force) {
			keepAwake = value;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (keepAwake) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	protected void setKeepAwake(final boolean value) {
		setKeepAwake(value, false);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		kdNativeContext.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		kdNativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
