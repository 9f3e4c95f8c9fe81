// Stand-in for the Fiksu SDK (install and purchase tracking): keeps its debug mode and the purchases it is
// given, sends nothing.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FiksuTrackingManager {
	public enum PurchaseEvent {
		EVENT1
	}

	/** One uploaded purchase. */
	public static class Purchase {
		public final PurchaseEvent event;
		public final double price;

		Purchase(PurchaseEvent event, double price) {
			this.event = event;
			this.price = price;
		}
	}

	public static boolean debugModeEnabled;
	public static final List<Purchase> purchases = new ArrayList<Purchase>();

	public static void initialize(Application app) {
	}

	public static void setDebugModeEnabled(boolean enabled) {
		debugModeEnabled = enabled;
	}

	/**
	 * This drops the currency, which Fiksu uploads along with the price.
	 */
	public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
		purchases.add(new Purchase(event, price));
	}
}
