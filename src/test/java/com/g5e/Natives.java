/*
 * Robolectric shadows for the engine's native entry points on the Java classes. Each shadow
 * records its call in the shared calls list as a string of its name and arguments, so tests can
 * check which callbacks ran and in what order. The lists are static and shared by all tests, so a
 * test resets them before making the calls it checks. Some shadows also return a fixed value that
 * the Java side then acts on.
 */
package com.g5e;

import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shadows of the engine's native callbacks: each call the Java side makes is kept, in order. */
public final class Natives {
	public static final List<String> calls = new ArrayList<String>();
	/**
	 * Values set through kdSetenvNative, keyed by name.
	 */
	public static final Map<String, String> env = new HashMap<String, String>();

	public static void reset() {
		calls.clear();
		env.clear();
	}

	/**
	 * Every recording passes through here, adding under the list's lock, since WorkItem records
	 * calls made on other threads.
	 */
	static void call(String call) {
		synchronized (calls) {
			calls.add(call);
		}
	}

	@Implements(KDNativeContext.class)
	public static class Context {
		@Implementation
		protected int kdSetenvNative(String key, String value) {
			env.put(key, value);
			// 0 is returned as the native result.
			return 0;
		}

		@Implementation
		protected void kdInitNative() {
			call("kdInitNative");
		}

		@Implementation
		protected void kdShowMessageNative(long flags, int it) {
			call("kdShowMessage " + flags + " " + it);
		}

		@Implementation
		protected void kdOpenURL_done(long cb, int err) {
			call("kdOpenURL_done " + cb + " " + err);
		}

		@Implementation
		protected int kdOpenAssetFd(String fileName, long[] result) {
			// Every asset open fails with -1, so no asset is ever found in these tests.
			return -1;
		}
	}

	@Implements(KDNativeActivity.class)
	public static class Activity extends ShadowActivity {
		@Implementation
		protected void onCreateNative(String[] args) {
			call("onCreateNative " + String.join(" ", args));
		}

		@Implementation
		protected void onResumeNative() {
			call("onResumeNative");
		}

		@Implementation
		protected void onPauseNative() {
			call("onPauseNative");
		}
	}

	@Implements(KDNativeDispatchSource.class)
	public static class DispatchSource {
		@Implementation
		protected void PushData(long data) {
			call("PushData " + data);
		}
	}

	@Implements(KDDispatchQueue.NativeWorkItem.class)
	public static class WorkItem {
		@Implementation
		protected static void invoke(long context, long function) {
			// Records the name of the thread the work item ran on, so tests can check which thread
			// ran it.
			call("invoke " + context + " " + function + " on " + Thread.currentThread().getName());
		}
	}

	@Implements(KDNativeWindow.class)
	public static class Window extends ShadowSurfaceView {
		@Implementation
		protected static boolean nativeOnPointerEvent(long handle, MotionEvent event) {
			call("pointer " + handle + " " + event.getActionMasked());
			return true;
		}

		@Implementation
		protected static boolean nativeOnKeyEvent(long handle, int keyAction, int keyCode, Object event) {
			call("key " + handle + " " + keyAction + " " + keyCode);
			// The key shadow returns false, while the pointer, char and gamepad shadows return
			// true.
			return false;
		}

		@Implementation
		protected static boolean nativeOnCharEvent(long handle, int unicodeChar, Object event) {
			call("char " + handle + " " + (char) unicodeChar);
			return true;
		}

		@Implementation
		protected static boolean nativeOnGamepadEvent(long handle, int keyAction, int keyCode, Object event) {
			call("gamepad " + handle + " " + keyAction + " " + keyCode);
			return true;
		}

		@Implementation
		protected static void nativeOnFocusChanged(long handle, boolean hasFocus) {
			call("focus " + handle + " " + hasFocus);
		}
	}

	@Implements(KDNativeWebWindow.class)
	public static class WebWindow extends ShadowWebView {
		@Implementation
		protected static boolean handleUrlLoad(long handle, String url) {
			call("url " + handle + " " + url);
			// Every url is reported to the view as handled.
			return true;
		}

		@Implementation
		protected void onScriptResult(long callback, String result) {
			call("script " + callback + " " + result);
		}
	}

	@Implements(KDNativeVideoWindow.class)
	public static class VideoWindow extends ShadowSurfaceView {
		@Implementation
		protected static void kdHandlePlaybackFinished(long handle) {
			call("finished " + handle);
		}

		@Implementation
		protected static void kdHandleError(long handle) {
			call("error " + handle);
		}
	}
}
