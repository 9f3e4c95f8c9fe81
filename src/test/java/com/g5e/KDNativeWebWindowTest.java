/*
 * Robolectric tests of the scripted web window and the web dialog created through KDNativeContext.
 * Natives records each url handed back to the engine and each script result, tagged with its
 * handle. Realizing a window adds it to the activity's content. Back presses, links, the close
 * button and script results all appear as calls, which the tests compare in order.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Natives.Context.class, Natives.WebWindow.class })
public class KDNativeWebWindowTest {

	Activity activity;
	KDNativeContext context;

	@Before
	public void startActivity() {
		Natives.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = new KDNativeContext(activity);
	}

	static void pressBack(KDNativeWebWindow window) {
		window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void webWindowLoadsHtmlRunsScriptsAndReportsBack() throws Exception {
		KDNativeWebWindow window = context.kdCreateWebWindow(7);
		// pages from files may not reach other files or origins through this scripted view
		assertFalse(window.getSettings().getAllowFileAccessFromFileURLs() || window.getSettings().getAllowUniversalAccessFromFileURLs());
		window.realize();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(window, content.getChildAt(content.getChildCount() - 1));

		// The expected list has ui:back for this first press, with no page loaded, and ui:close
		// for the press after the page with a ui:close link.
		pressBack(window);
		String html = "<p>Offer</p><a href='ui:close'>Close</a>";
		window.loadHtml(html);
		// The html reaches the view's loadData url-encoded.
		assertEquals(Uri.encode(html), shadowOf(window).getLastLoadData().data);
		pressBack(window);

		// 42 is passed back together with the script's result, as "script 42" in the list shows.
		window.runScript("document.title", 42);
		assertEquals("document.title", shadowOf(window).getLastEvaluatedJavascript());
		shadowOf(window).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Offer\"");

		// Destroying a window removes it from its parent.
		window.destroy();
		assertNull(window.getParent());
		assertEquals(Arrays.asList("url 7 ui:back", "url 7 ui:close", "script 42 \"Offer\""), Natives.calls);
	}

	@Test
	public void webDialogHasAMarginAndACloseButton() {
		// The dialog sits inside a background group together with a close button. 10 sets each
		// side margin to width*10/200, e.g. 54 px on a 1080 px wide display, and ui:dismiss is the
		// url reported on close.
		KDNativeWebWindow dialog = context.kdCreateWebDialog(8, 10, "ui:dismiss");
		dialog.realize();
		ViewGroup background = (ViewGroup) dialog.getParent();
		assertTrue(background.getParent() != null);
		int width = KDUtils.getDisplayMetrics(activity).widthPixels;
		assertEquals(width * 10 / 200, ((ViewGroup.MarginLayoutParams) dialog.getLayoutParams()).leftMargin);

		((ImageButton) background.getChildAt(1)).performClick();
		pressBack(dialog);
		dialog.destroy();
		assertNull(background.getParent());
		assertEquals(Arrays.asList("url 8 ui:dismiss", "url 8 ui:dismiss"), Natives.calls);
	}
}
