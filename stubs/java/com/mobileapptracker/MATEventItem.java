// Stand-in for MobileAppTracker (HasOffers' attribution SDK): keeps the item and its quantity, sends
// nothing.
package com.mobileapptracker;

public class MATEventItem {
	public final String item;
	public int quantity;

	public MATEventItem(String item) {
		this.item = item;
	}

	public MATEventItem withUnitPrice(double unitPrice) {
		return this;
	}

	public MATEventItem withQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}
}
