// Stand-in for the Amazon Fire home-screen widget API (a device's launcher): a widget of grouped lists.
package com.amazon.device.home;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class GroupedListHeroWidget {
	public enum VisualStyle {
		SIMPLE
	}

	public static class ListEntry {
		public String primaryText;
		public String secondaryText;
		public HeroWidgetIntent contentIntent;

		public ListEntry(Context context) {
		}

		public void setPrimaryText(String text) {
			primaryText = text;
		}

		public void setSecondaryText(String text) {
			secondaryText = text;
		}

		public void setVisualStyle(VisualStyle style) {
		}

		public void setContentIntent(HeroWidgetIntent intent) {
			contentIntent = intent;
		}
	}

	public static class Group {
		public List<ListEntry> listEntries = new ArrayList<ListEntry>();

		public void setListEntries(List<ListEntry> entries) {
			listEntries = entries;
		}
	}

	public static class EmptyListProperty {
		public String label;
		public HeroWidgetIntent contentIntent;

		public void setLabel(String text) {
			label = text;
		}

		public void setContentIntent(HeroWidgetIntent intent) {
			contentIntent = intent;
		}
	}

	public final SortedMap<Integer, Group> groups = new TreeMap<Integer, Group>();
	public EmptyListProperty emptyListProperty;

	public void addGroup(int position, Group group) {
		groups.put(position, group);
	}

	public void setEmptyListProperty(EmptyListProperty property) {
		emptyListProperty = property;
	}
}
