// Stand-in for MobileAppTracker (HasOffers' attribution SDK): keeps what it is given, sends nothing.
package com.mobileapptracker;

public class MATEventItem {
	public final String item;
	public double unitPrice;
	public int quantity;

	public MATEventItem(String item) {
		this.item = item;
	}

	public MATEventItem withUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
		return this;
	}

	public MATEventItem withQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}
}
