/*
 * Schedules local notifications with AlarmManager and keeps a list of recent notification texts
 * for the HomeManager hero widget. post takes a fresh id and sets a wake-up alarm whose broadcast
 * carries a fully built Notification. It also stores the id, time and text in the "notifications"
 * preferences so that queryScheduledNotifications can rebuild pending ones. When the alarm fires,
 * AlarmReceiver shows the notification and deletes its record. It then puts the text first in a
 * list of up to 20 entries in a second preferences file, which updateAmazonHomeWidget publishes
 * when the home library is present. cancel undoes both the alarm and the record.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.HeroWidgetIntent;
import com.amazon.device.home.HomeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class KDNativeNotification
{
	/**
	 * Refreshes the persisted hero widget entries at startup.
	 */
	public static void
	init(Context _context)
	{
		// A null intent skips both action branches, so this only re-reads the stored entries,
		// writes them back and republishes the widget.
		new AlarmReceiver().onReceive(_context, null);
	}

	public static Object[]
	queryScheduledNotifications(Context _context)
	{
		// Because m_ID is restored, cancel on a returned object matches the original alarm:
		// composeIntent rebuilds the same action, data and request code. Missing time and text
		// keys keep the constructor's defaults.
		Vector<KDNativeNotification> result = new Vector<KDNativeNotification>();
		SharedPreferences database = _context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		StringTokenizer toki = new StringTokenizer(database.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);

		while (toki.hasMoreTokens())
		{
			String id = toki.nextToken();
			KDNativeNotification notification = new KDNativeNotification(_context, 0);

			notification.m_ID = Integer.valueOf(id);
			notification.m_Time = database.getLong(DATABASE_TOKEN_TIME + id, notification.m_Time);
			notification.m_Text = database.getString(DATABASE_TOKEN_TEXT + id, notification.m_Text);

			result.add(notification);
		}

		return result.toArray();
	}

	/**
	 * m_ID of -1 marks an object that was never posted, and cancel ignores it.
	 */
	public
	KDNativeNotification(Context _context, long _nativeHandle)
	{
		m_Context = _context;
		m_Time = System.currentTimeMillis();
		m_Text = "";
		m_ID = -1;
	}

	public void
	destroy()
	{

	}

	public long
	getTime()
	{
		return m_Time;
	}

	public void
	setTime(long _time)
	{
		m_Time = _time;
	}

	public String
	getText()
	{
		return m_Text;
	}

	public void
	setText(String _text)
	{
		m_Text = _text;
	}

	public void
	post()
	{
		// The id comes from a counter shared by every instance in the process and serves as both
		// the alarm's request code and the notification id.
		m_ID = m_GlobalID++;

		AlarmManager alarmManager = (AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE);

		// The time is wall-clock milliseconds, and RTC_WAKEUP wakes the device to deliver the
		// broadcast.
		alarmManager.set(AlarmManager.RTC_WAKEUP, m_Time, composeIntent());
		insertDatabaseRecord();
	}

	public void
	cancel()
	{
		if (m_ID >= 0)
		{
			AlarmManager alarmManager = (AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE);

			// A PendingIntent rebuilt with the same request code, action and data matches the
			// scheduled one even though its extras are new.
			alarmManager.cancel(composeIntent());
			deleteDatabaseRecord(m_Context, m_ID);
		}
	}

	/**
	 * Handles both the alarm broadcast and taps on hero widget entries, and keeps the stored entry
	 * list in step with the widget.
	 */
	public static class AlarmReceiver
		extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context _context, Intent _intent)
		{
			try
			{
				SharedPreferences heroWidgetPrefs = _context.getSharedPreferences("notifications.herowidget", Context.MODE_PRIVATE);
				List<String> heroWidgetEntries = new ArrayList<String>();
				// Entries are stored joined by '\r', since a text may itself contain '\n'. An
				// empty preference gives an empty list.
				Collections.addAll(heroWidgetEntries, TextUtils.split(heroWidgetPrefs.getString("entries", ""), "\r"));
	
				if (_intent != null)
				{
					String intentAction = _intent.getAction();
	
					// A widget tap carries the entry's text as its data. That entry is dropped and
					// the app is launched.
					if (intentAction.equals("com.amazon.device.home.action.HERO_WIDGET"))
					{
						// on amazon devices, whenever the app is started from the widget, we may need to refresh the widget to remove the obsolete item
						heroWidgetEntries.remove(_intent.getExtras().get("com.amazon.device.home.extra.HERO_WIDGET_DATA"));
	
						_context.startActivity(_context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName()));
					}
					else if (intentAction.equals(_context.getPackageName() + ACTION_ID))
					{
						// The notification was built and stored as an extra by composeIntent when
						// the alarm was set.
						Notification notification = _intent.getParcelableExtra("notification");
	
						// Removing the text first and then inserting it at 0 keeps one copy, moved
						// to the front.
						heroWidgetEntries.remove(notification.tickerText.toString());
						heroWidgetEntries.add(0, notification.tickerText.toString());
	
						// Caps the list at 20 by trimming the oldest entries from the end; with 21
						// entries the last one goes.
						while (heroWidgetEntries.size() > 20)
						{
							heroWidgetEntries.remove(heroWidgetEntries.size() - 1);
						}
	
						int id = _intent.getIntExtra("id", 0);
	
						// Once it has fired, the notification is no longer scheduled, so its
						// record goes; notify uses the same id.
						deleteDatabaseRecord(_context, id);
	
						NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
	
						notificationManager.notify(id, notification);
					}
				}
	
				heroWidgetPrefs.edit().putString("entries", TextUtils.join("\r", heroWidgetEntries)).commit();
	
				updateAmazonHomeWidget(_context, heroWidgetEntries);
			}
			catch(Throwable t)
			{
				// Any failure is only logged, so the receiver never throws.
				t.printStackTrace();
			}
		}
	}

	/**
	 * Maps each text to a list entry, or shows the app_slogan string when the list is empty, and
	 * pushes the result to HomeManager.
	 */
	static void
	updateAmazonHomeWidget(Context _context, List<String> _entries)
	{
		HomeManager amazonHomeManager = null;
		try
		{
			amazonHomeManager = HomeManager.getInstance(_context);
		}
		catch (Throwable e)
		{
			// amazon home library can't be expected to be present
		}

		if (amazonHomeManager != null)
		{
			List<GroupedListHeroWidget.ListEntry> entries = new ArrayList<GroupedListHeroWidget.ListEntry>();
			for (String text : _entries)
			{
				try
				{
					GroupedListHeroWidget.ListEntry entry = new GroupedListHeroWidget.ListEntry(_context);

					// The text is split at the first newline: "Title\nBody" becomes primary
					// "Title" and secondary "Body".
					int iLineBreak = text.indexOf('\n');

					if (-1 != iLineBreak)
					{
						entry.setPrimaryText(text.substring(0, iLineBreak));
						entry.setSecondaryText(text.substring(iLineBreak + 1));
					}
					else
					{
						entry.setPrimaryText(text);
					}

					entry.setVisualStyle(GroupedListHeroWidget.VisualStyle.SIMPLE);
					// The intent's data is the full text, the same string AlarmReceiver removes
					// when the entry is tapped.
					entry.setContentIntent(new HeroWidgetIntent(AlarmReceiver.class.getName(), text));

					entries.add(entry);
				}
				catch (Exception e)
				{
					// in case of any failure, don't try anymore
					e.printStackTrace();
					// The entries built so far are still published.
					break;
				}
			}

			GroupedListHeroWidget widget = new GroupedListHeroWidget();

			try
			{
				if (!entries.isEmpty())
				{
					GroupedListHeroWidget.Group group = new GroupedListHeroWidget.Group();

					group.setListEntries(entries);

					widget.addGroup(0, group);
				}
				else
				{
					// Without an app_slogan string resource, or if it resolves to null, the method
					// returns and the widget is not updated.
					int id = _context.getResources().getIdentifier("string/app_slogan", null, _context.getPackageName());

					if (id != 0)
					{
						String slogan = _context.getString(id);

						if (slogan != null)
						{
							GroupedListHeroWidget.EmptyListProperty property = new GroupedListHeroWidget.EmptyListProperty();

							property.setContentIntent(new HeroWidgetIntent(AlarmReceiver.class.getName(), slogan));
							property.setLabel(slogan);

							widget.setEmptyListProperty(property);
						}
						else
							return;
					}
					else
						return;
				}

				amazonHomeManager.updateWidget(widget);
			}
			catch (Exception e)
			{
				// in case of any failure, give up completely
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the notification for this id and wraps it, with the id, in a one-shot broadcast
	 * PendingIntent aimed at AlarmReceiver's action. m_Context must be an Activity because of the
	 * casts below.
	 */
	PendingIntent
	composeIntent()
	{
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(m_Context);

		// -1 turns on every default flag: sound, vibration and lights.
		notificationBuilder.setDefaults(-1);
		notificationBuilder.setAutoCancel(true);
		// The app icon is a fallback; it is replaced below when a drawable named icon_notification
		// exists.
		notificationBuilder.setSmallIcon(m_Context.getApplicationInfo().icon);
		notificationBuilder.setWhen(m_Time);
		notificationBuilder.setTicker(m_Text);
		notificationBuilder.setContentText(m_Text);
		notificationBuilder.setContentTitle(((Activity) m_Context).getTitle());
		// A tap re-sends the activity's own launch intent. The per-id request code and
		// FLAG_CANCEL_CURRENT keep each notification's intent separate.
		notificationBuilder.setContentIntent(PendingIntent.getActivity(m_Context, m_ID, ((Activity) m_Context).getIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
		notificationBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION);
		notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		int id = m_Context.getResources().getIdentifier("drawable/icon_notification", null, m_Context.getPackageName());

		if (id != 0)
		{
			notificationBuilder.setSmallIcon(id);
		}

		id = m_Context.getResources().getIdentifier("color/app_accent", null, m_Context.getPackageName());

		if (id != 0)
		{
			notificationBuilder.setColor(ContextCompat.getColor(m_Context, id));
		}

		Intent intent = new Intent(m_Context.getPackageName() + ACTION_ID);

		// The "notify:<id>" data makes each id's intent distinct for PendingIntent matching, which
		// ignores extras.
		intent.setData(Uri.fromParts("notify", String.valueOf(m_ID), null));
		intent.putExtra("id", m_ID);
		intent.putExtra("notification", notificationBuilder.build());

		return PendingIntent.getBroadcast(m_Context, m_ID, intent, PendingIntent.FLAG_ONE_SHOT);
	}

	void
	insertDatabaseRecord()
	{
		SharedPreferences database = m_Context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = database.edit();

		// Ids are appended, each followed by the separator: "" becomes "5:", then "5:7:".
		editor.putString(DATABASE_TOKEN_LIST, database.getString(DATABASE_TOKEN_LIST, "") + m_ID + DATABASE_TOKEN_SEPARATOR);
		editor.putLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
		editor.putString(DATABASE_TOKEN_TEXT + m_ID, m_Text);

		editor.commit();
	}

	static void
	deleteDatabaseRecord(Context _context, int _id)
	{
		SharedPreferences database = _context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = database.edit();
		// the list is led by a separator while it is searched, so only whole ids match
		String list = DATABASE_TOKEN_SEPARATOR + database.getString(DATABASE_TOKEN_LIST, "");
		// With id 7 and stored "5:7:", the search runs on ":5:7:" for ":7:". The cut keeps ":5:",
		// and dropping the lead gives "5:". The loop also removes repeated ids.
		String token = DATABASE_TOKEN_SEPARATOR + _id + DATABASE_TOKEN_SEPARATOR;
		int i;

		while ((i = list.indexOf(token)) >= 0)
		{
			list = list.substring(0, i + 1) + list.substring(i + token.length());
		}

		editor.putString(DATABASE_TOKEN_LIST, list.substring(1));
		editor.remove(DATABASE_TOKEN_TIME + _id);
		editor.remove(DATABASE_TOKEN_TEXT + _id);

		editor.commit();
	}

	protected static final String ACTION_ID = ".KD_NOTIFICATION";
	protected static final String DATABASE_KEY = "notifications";
	protected static final String DATABASE_TOKEN_LIST = "list";
	protected static final String DATABASE_TOKEN_TIME = "time";
	protected static final String DATABASE_TOKEN_TEXT = "text";
	protected static final String DATABASE_TOKEN_SEPARATOR = ":";

	/**
	 * The start time modulo ten days of milliseconds (864,000,000) stays within int range, leaving
	 * room for ids to grow.
	 */
	protected static int m_GlobalID = (int) (System.currentTimeMillis() % (10*24*60*60*1000));

	protected Context m_Context;
	protected long	m_Time;
	protected String m_Text;
	protected int m_ID;
}
