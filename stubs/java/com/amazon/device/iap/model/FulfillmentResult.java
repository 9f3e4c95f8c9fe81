// Stand-in for the Amazon Appstore in-app purchasing API (a billing service): see PurchasingService.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED
}
