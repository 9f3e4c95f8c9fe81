// Stand-in for the Amazon Fire home-screen widget API (a device's launcher): what a widget entry opens.
package com.amazon.device.home;

public class HeroWidgetIntent {
	public final String data;

	public HeroWidgetIntent(String className, String data) {
		this.data = data;
	}
}
