/*
 * Sets up a full-screen black window, keeps the requested orientation in step with the system
 * auto-rotate setting, and shows a splash image as a separate window-manager view above the
 * content. The settings observer is registered in onCreate and unregistered in onDestroy. The
 * splash is added in onAttachedToWindow and fades out once the most recently pushed SplashDelayer
 * reports ready, or when the stack is empty at the next check. Content views that implement
 * SplashDelayer are pushed by the setContentView and addContentView overrides, and the first push
 * starts a one-second polling chain.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import java.util.Stack;

@SuppressLint("Registered")
public class KDActivity extends Activity {

	/**
	 * Created on the first onAttachedToWindow call; the null check keeps a later attach from
	 * adding a second splash view.
	 */
	private ImageView m_Splash;
	/**
	 * Bound to the thread that constructs the activity; it delivers the settings observer
	 * callbacks and runs the splash polling.
	 */
	protected final Handler m_Handler = new Handler();
	
	/**
	 * With auto-rotate on, fixed orientations become their sensor variants, e.g. LANDSCAPE becomes
	 * SENSOR_LANDSCAPE; with it off, the sensor variants go back, e.g. SENSOR becomes UNSPECIFIED.
	 * Any other requested orientation is left unchanged.
	 */
	private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler) {
		
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onChange(boolean selfChange, android.net.Uri uri)
		{			
			// A missing setting reads as 0 and is handled as auto-rotate off.
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)				
			{
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
			} 
			else
			{
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// Delegates so both callback forms share one mapping.
			onChange(selfChange, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		// Applies the current setting once now, because the observer fires only on later changes.
		m_SystemSettingsObserver.onChange(true);

		// Window features and flags are set before super.onCreate and before any content view,
		// since requestWindowFeature fails once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.black);		

		// Below Lollipop the window neither resizes nor pans for the soft keyboard.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		super.onCreate(savedInstanceState);

		final View windowView = getWindow().getDecorView();

		// Reapplies full-screen visibility to the decor view whenever system UI visibility
		// changes.
		windowView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				KDUtils.setFullscreenUiVisibility(windowView);
			}
		});
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only gaining focus reapplies it; losing focus leaves visibility as it is.
		if (hasFocus) {
			View windowView = getWindow().getDecorView();
			KDUtils.setFullscreenUiVisibility(windowView);
		}
	}

	@Override
	public void onAttachedToWindow() {
		if (m_Splash == null) {
			m_Splash = new ImageView(this);
			// Looks the drawable up by name at runtime; if none exists the id is 0 and the splash
			// is added without an image.
			int splashRes = getResources().getIdentifier("drawable/logo", null, getPackageName());
			if (splashRes != 0) {
				m_Splash.setImageResource(splashRes);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			KDUtils.setFullscreenUiVisibility(m_Splash);
			// LAST_APPLICATION_WINDOW puts the splash in its own window above the activity, and a
			// translucent format lets the alpha fade reveal the content underneath.
			getWindowManager().addView(m_Splash, new WindowManager.LayoutParams(
					WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT));
		}

		super.onAttachedToWindow();
	}

	/**
	 * Only the top of the delayer stack is polled, so the most recently pushed view decides when
	 * the splash goes.
	 */
	interface SplashDelayer {
		boolean isReadyToShow();
	}

	// Fades out the splash once the top splash delayer is ready to show, polling every second.
	private final Stack<SplashDelayer> splashDelayers = new Stack<SplashDelayer>() {
		private static final long serialVersionUID = 4484724267557096552L;
		// Created on the first push only, so later pushes just join the stack without starting a
		// second polling chain.
		private Runnable checker;

		@Override
		public SplashDelayer push(SplashDelayer object) {
			if (checker == null) {
				m_Handler.postDelayed(checker = new Runnable() {

					@Override
					public void run() {
						// An empty stack or a ready top delayer fades the splash to alpha 0 over
						// 600 ms; otherwise the check reposts itself one second later.
						if (splashDelayers.empty() || splashDelayers.peek().isReadyToShow()) {
							 Animator anim = ObjectAnimator.ofFloat(m_Splash, "alpha", new float[] {0});
	                         anim.addListener(new AnimatorListenerAdapter() {
	                        	 
	                             @Override
	                             public void onAnimationEnd(Animator animation) {
	                            	 killSplash();
	                             }
	                         });
	                         anim.setDuration(600).setInterpolator(new AccelerateInterpolator());
	                         anim.start();
						}
						else
							m_Handler.postDelayed(this, 1000);
					}
					
					// Runs when the fade ends. It empties the stack, removes the splash window and
					// drops its image; checker stays set, so views pushed afterwards never restart
					// polling.
					void killSplash() {
						splashDelayers.clear();
						getWindowManager().removeView(m_Splash);
						m_Splash.setImageDrawable(null);
					}
				}, 1000);
			}
			return super.push(object);
		};
	};

	@Override
	public void setContentView(View view) {
		// Views that do not implement SplashDelayer go straight to the framework without affecting
		// the splash.
		if (view instanceof SplashDelayer)
			splashDelayers.push((SplashDelayer) view);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (view instanceof SplashDelayer)
			splashDelayers.push((SplashDelayer) view);
		super.setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		if (view instanceof SplashDelayer)
			splashDelayers.push((SplashDelayer) view);
		super.addContentView(view, params);
	}
}
