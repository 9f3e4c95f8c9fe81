/*
 * Robolectric tests of the video window. Natives shadows the playback callbacks, so every finish
 * or error is recorded with the window handle, 9. Playback needs both a source and a created
 * surface: tests set the url, fake the arrival of the surface through the holder's callbacks, then
 * advance the main looper's clock so the player's events run.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Natives.Context.class, Natives.VideoWindow.class })
public class KDNativeVideoWindowTest {

	Activity activity;
	KDNativeVideoWindow video;

	@Before
	public void createVideoWindow() {
		// Natives keeps its calls in static lists, so records from an earlier test are cleared
		// first.
		Natives.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		video = new KDNativeContext(activity).kdCreateVideoWindow(9);
		video.realize();
	}

	// The system's surface for the window comes up.
	void surfaceCreated() {
		SurfaceHolder holder = video.getHolder();
		// Calls every registered callback, as the system does when the surface becomes ready.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void urlPlaysPausesAndReportsItsEnd() {
		String url = "http://127.0.0.1/intro.mp4";
		// Registers a 1000 ms clip for the url so Robolectric's player can prepare it. Idling 1500
		// ms later runs past its end, and exactly one finish is reported.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		video.setURL(url);
		video.setText("Tap to skip");
		video.play();
		surfaceCreated();
		idleFor(10);
		assertTrue(video.isPlaying());
		assertEquals("Tap to skip", video.getText());

		video.pause();
		assertFalse(video.isPlaying());
		video.play();
		assertTrue(video.isPlaying());
		idleFor(1500);
		assertEquals(Collections.singletonList("finished 9"), Natives.calls);
	}

	@Test
	public void missingAssetIsAnErrorAndStopFinishes() {
		// A bare name is opened as an asset, and the shadowed kdOpenAssetFd returns -1. The open
		// fails and an error is reported, and stop still reports the finish afterwards.
		video.setURL("intro.mp4");
		surfaceCreated();
		assertFalse(video.isPlaying());
		video.stop();
		idleFor(10);
		assertEquals(Arrays.asList("error 9", "finished 9"), Natives.calls);
	}
}
