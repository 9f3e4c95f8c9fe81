// Stand-in for the Amazon Appstore in-app purchasing API (a billing service): see PurchasingService.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
	public enum RequestStatus {
		SUCCESSFUL
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.receipts = receipts;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	/**
	 * This is always false here, so a restore gets one page; the Appstore can report more pages.
	 */
	public boolean hasMore() {
		return false;
	}
}
