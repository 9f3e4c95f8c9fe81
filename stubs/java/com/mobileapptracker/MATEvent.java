// Stand-in for MobileAppTracker (HasOffers' attribution SDK): keeps what it is given, sends nothing.
package com.mobileapptracker;

import java.util.List;

public class MATEvent {
	public final String name;
	public double revenue;
	public String currencyCode;
	public String receiptData;
	public String receiptSignature;
	public List<MATEventItem> eventItems;

	public MATEvent(String name) {
		this.name = name;
	}

	public MATEvent withRevenue(double revenue) {
		this.revenue = revenue;
		return this;
	}

	public MATEvent withCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
		return this;
	}

	public MATEvent withReceipt(String receiptData, String receiptSignature) {
		this.receiptData = receiptData;
		this.receiptSignature = receiptSignature;
		return this;
	}

	public MATEvent withEventItems(List<MATEventItem> eventItems) {
		this.eventItems = eventItems;
		return this;
	}
}
