// Stand-in for the Amazon Fire home-screen widget API (a device's launcher): there is no Fire launcher
// here, so it keeps the last widget it was given where a caller can read it back.
package com.amazon.device.home;

import android.content.Context;

public class HomeManager {
	private static HomeManager instance;

	public GroupedListHeroWidget widget;

	public static HomeManager getInstance(Context context) {
		if (instance == null) {
			instance = new HomeManager();
		}
		return instance;
	}

	public void updateWidget(GroupedListHeroWidget widget) {
		this.widget = widget;
	}
}
