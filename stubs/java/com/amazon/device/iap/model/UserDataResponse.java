// Stand-in for the Amazon Appstore in-app purchasing API (a billing service): see PurchasingService.
package com.amazon.device.iap.model;

public final class UserDataResponse {
	public enum RequestStatus {
		SUCCESSFUL
	}

	private final RequestStatus requestStatus;

	public UserDataResponse(RequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
