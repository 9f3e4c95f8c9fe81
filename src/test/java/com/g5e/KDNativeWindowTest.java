/*
 * Robolectric tests of the engine's main window inside KDNativeActivity. Natives shadows the
 * activity's and the window's native entry points, recording each input event as kind, handle,
 * action and code. A key down reaches the engine as key, char and gamepad calls in that order.
 * Gamepad A and B are also sent as Enter and Back.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Natives.Context.class, Natives.Activity.class, Natives.Window.class })
public class KDNativeWindowTest {

	KDNativeActivity activity;
	KDNativeWindow window;

	@Before
	public void createWindow() {
		activity = Robolectric.buildActivity(KDNativeActivity.class).setup().get();
		window = new KDNativeContext(activity).kdCreateWindow(5);
		window.realize();
		// Reset after realizing, so calls made while creating the activity and window don't enter
		// the expected lists.
		Natives.reset();
	}

	@Test
	public void realizedAsTheContentViewWithTheKeyboardOnCall() {
		assertSame(window, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(window.hasFocus());
		// Resizing the window must run without error here; nothing is asserted about the new size.
		window.setSize(640, 360);

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window shows and hides the soft keyboard through the input method manager.
		window.showKeyboard(true);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		window.showKeyboard(false);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void touchKeysAndCharactersReachTheEngine() {
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		window.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		window.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// A multiple-key event carrying characters sends each character as its own char call, with
		// no key call.
		window.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 1, new KeyEvent(0, "ok", 0, 0));
		// 29 and 67 are KEYCODE_A and KEYCODE_DEL; the delete key reaches the engine as a
		// backspace character.
		assertEquals(Arrays.asList("pointer 5 0",
				"key 5 0 29", "char 5 a", "gamepad 5 0 29",
				"key 5 0 67", "char 5 \b", "gamepad 5 0 67",
				"char 5 o", "char 5 k"), Natives.calls);
	}

	@Test
	public void gamepadAAndBAreAlsoEnterAndBack() {
		window.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		window.onKeyUp(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
		// Action 0 is down and 1 is up. 96 (BUTTON_A) is followed by 66 (ENTER), and 97 (BUTTON_B)
		// by 4 (BACK), before the gamepad call carries the original code.
		assertEquals(Arrays.asList(
				"key 5 0 96", "key 5 0 66", "gamepad 5 0 96",
				"key 5 1 97", "key 5 1 4", "gamepad 5 1 97"), Natives.calls);
	}
}
