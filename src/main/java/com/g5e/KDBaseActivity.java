/*
 * Activity base that shows a splash image as the first content view, turns fixed landscape or
 * portrait requests into sensor-driven ones, and offers helpers to read activity meta-data, lazily
 * add an absolute-position overlay layout, and check permission results. Subclasses can override
 * createSplash to return another view, or null to skip the splash.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

class KDBaseActivity extends Activity {
	protected final Handler m_Handler = new Handler();

	String getMetaDataString(String key) {
		try {
			// Reads the meta-data of the activity named by the launching intent's component; an
			// unknown activity or missing key yields null.
			ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				Object val = ai.metaData.get(key);
				if (val != null)
					return val.toString();
			}
		} catch (NameNotFoundException e) {}
		return null;
	}

	int getMetaDataInt(String key) {
		int i = 0;
		try {
			// Parse failures, including a null string, are swallowed and give 0; for example "12"
			// gives 12 and "abc" gives 0.
			i = Integer.parseInt(getMetaDataString(key));
		} catch (Exception e) {}
		return i;
	}

	private AbsoluteLayout m_AbsoluteLayout;
	AbsoluteLayout getAbsoluteLayout() {
		// Built and added over the current content on the first call; later calls return the same
		// layout.
		if (m_AbsoluteLayout == null) {
			m_AbsoluteLayout = new AbsoluteLayout(KDBaseActivity.this);
			addContentView(m_AbsoluteLayout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.FILL | Gravity.FILL_VERTICAL | Gravity.FILL_HORIZONTAL));
		}
		return m_AbsoluteLayout;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Must come before the splash is set as content and before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	View splash = createSplash();
    	if (splash != null)
    		setContentView(splash);

    	super.onCreate(savedInstanceState);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Finds the splash by the id createSplash gave it and drops its drawable; finds nothing if
		// an override returned another view.
		ImageView splash = findViewById(R.drawable.logo);
		if (splash != null) {
			splash.setImageDrawable(null);
		}
	}

	@SuppressLint("NewApi")
	protected View createSplash() {
		ImageView splash = new ImageView(KDBaseActivity.this);
		splash.setImageResource(R.drawable.logo);
		splash.setId(R.drawable.logo);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return splash;
	}
	
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as denied; otherwise every entry must be
        // PERMISSION_GRANTED.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
