// Stand-in for the Amazon Appstore in-app purchasing API (a billing service): see PurchasingService.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
	/**
	 * The Appstore SDK also has INVALID_SKU and NOT_SUPPORTED, which this stub omits.
	 */
	public enum RequestStatus {
		SUCCESSFUL, FAILED, ALREADY_PURCHASED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final Receipt receipt;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.receipt = receipt;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
