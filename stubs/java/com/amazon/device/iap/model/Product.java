// Stand-in for the Amazon Appstore in-app purchasing API (a billing service): see PurchasingService.
package com.amazon.device.iap.model;

public final class Product {
	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	public Product(String sku, String title, String description, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
