/*
 * Robolectric tests of scheduled notifications. post schedules an alarm, and
 * KDNativeNotification.AlarmReceiver turns the fired alarm into a system notification plus an
 * entry in a home-screen hero widget whose texts are kept in shared preferences. fireNextAlarm
 * plays the system's part: it takes the alarm's saved broadcast, checks that the manifest sends it
 * to AlarmReceiver, and calls the receiver directly. The same receiver handles the widget's tap
 * action, which drops the tapped entry and relaunches the app.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.HomeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KDNativeNotificationTest {

	Application app;
	KDNativeContext context;
	AlarmManager alarms;

	@Before
	public void startActivity() {
		app = RuntimeEnvironment.getApplication();
		context = new KDNativeContext(Robolectric.buildActivity(Activity.class).setup().get());
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	KDNativeNotification post(String text, long time) {
		// Time and text must be set before post, which schedules the alarm for that time.
		KDNativeNotification notification = context.kdCreateNotification(1);
		notification.setTime(time);
		notification.setText(text);
		notification.post();
		return notification;
	}

	// The alarm goes off: the system hands its broadcast to the receiver the manifest names for it.
	void fireNextAlarm() {
		// The alarm's operation is a pending intent; its saved intent is the broadcast the system
		// would deliver.
		Intent broadcast = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0);
		assertEquals(KDNativeNotification.AlarmReceiver.class.getName(), receiver.activityInfo.name);
		new KDNativeNotification.AlarmReceiver().onReceive(app, broadcast);
	}

	static String heroWidgetEntries(Context context) {
		// The widget's texts, newest first and separated by carriage returns.
		return context.getSharedPreferences("notifications.herowidget", 0).getString("entries", null);
	}

	@Test
	public void postedNotificationIsScheduledListedAndCancelled() {
		long time = System.currentTimeMillis() + 60000;
		KDNativeNotification notification = post("Your fleet is back", time);

		// The alarm triggers at exactly the notification's time in milliseconds, and the scheduled
		// list reads back the same text and time.
		assertEquals(time, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		Object[] scheduled = context.kdQueryScheduledNotifications();
		assertEquals(1, scheduled.length);
		assertEquals("Your fleet is back", ((KDNativeNotification) scheduled[0]).getText());
		assertEquals(time, ((KDNativeNotification) scheduled[0]).getTime());

		// Cancelling clears both the alarm and the scheduled list.
		notification.cancel();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals(0, context.kdQueryScheduledNotifications().length);
	}

	@Test
	public void firedAlarmPostsTheNotificationAndFillsTheHeroWidget() {
		// A two-line text. The notification ticker shows it whole, while the widget entry splits
		// it at the newline into primary and secondary text and keeps the whole text as the
		// entry's data.
		KDNativeNotification notification = post("Your fleet is back\nCollect the loot", System.currentTimeMillis() + 1000);
		fireNextAlarm();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getNotification(notification.m_ID);
		assertEquals("Your fleet is back\nCollect the loot", posted.tickerText.toString());
		// Once fired, a notification no longer counts as scheduled.
		assertEquals(0, context.kdQueryScheduledNotifications().length);
		assertEquals("Your fleet is back\nCollect the loot", heroWidgetEntries(app));

		GroupedListHeroWidget.ListEntry entry = HomeManager.getInstance(app).widget.groups.get(0).listEntries.get(0);
		assertEquals("Your fleet is back", entry.primaryText);
		assertEquals("Collect the loot", entry.secondaryText);
		assertEquals("Your fleet is back\nCollect the loot", entry.contentIntent.data);
	}

	@Test
	public void heroWidgetKeepsTheNewestTwentyTexts() {
		// Twenty-one texts, numbered 0 to 20, each fired before the next one is posted. Only 20
		// are kept, so "news 0", the oldest, is dropped and "news 20" comes first.
		for (int i = 0; i <= 20; ++i) {
			post("news " + i, System.currentTimeMillis() + 1000 + i);
			fireNextAlarm();
		}
		String[] entries = heroWidgetEntries(app).split("\r");
		assertEquals(20, entries.length);
		assertEquals("news 20", entries[0]);
		assertEquals("news 1", entries[19]);
	}

	@Test
	public void heroWidgetActionRelaunchesTheAppAndDropsItsEntry() {
		// Seeds two stored entries directly, without any alarms.
		app.getSharedPreferences("notifications.herowidget", 0).edit().putString("entries", "Old news\rFresh news").commit();
		Intent tap = new Intent("com.amazon.device.home.action.HERO_WIDGET")
				.putExtra("com.amazon.device.home.extra.HERO_WIDGET_DATA", "Old news");
		// The tap's data names the entry to drop. The receiver removes that entry and starts the
		// launcher activity with the launcher category.
		new KDNativeNotification.AlarmReceiver().onReceive(app, tap);

		assertEquals("Fresh news", heroWidgetEntries(app));
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(KDLauncherActivity.class.getName(), launched.getComponent().getClassName());
		assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));

		// With its last entry gone, the widget shows the app's slogan.
		new KDNativeNotification.AlarmReceiver().onReceive(app, tap.putExtra("com.amazon.device.home.extra.HERO_WIDGET_DATA", "Fresh news"));
		// Once its last entry is removed, the widget falls back to its empty-list label.
		assertEquals("Your fleet awaits beyond Orion", HomeManager.getInstance(app).widget.emptyListProperty.label);
	}
}
