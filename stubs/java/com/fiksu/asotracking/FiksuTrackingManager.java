// Stand-in for the Fiksu SDK (install and purchase tracking): keeps what it is given, sends nothing.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FiksuTrackingManager {
	public enum PurchaseEvent {
		EVENT1, EVENT2, EVENT3, EVENT4, EVENT5
	}

	/** One uploaded purchase. */
	public static class Purchase {
		public final PurchaseEvent event;
		public final double price;
		public final String currency;

		Purchase(PurchaseEvent event, double price, String currency) {
			this.event = event;
			this.price = price;
			this.currency = currency;
		}
	}

	public static Application application;
	public static boolean debugModeEnabled;
	public static final List<Purchase> purchases = new ArrayList<Purchase>();

	public static void initialize(Application app) {
		application = app;
	}

	public static void setDebugModeEnabled(boolean enabled) {
		debugModeEnabled = enabled;
	}

	public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
		purchases.add(new Purchase(event, price, currency));
	}
}
