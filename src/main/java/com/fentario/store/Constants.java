package com.fentario.store;

public class Constants {
	/** What happened to a purchase, as reported to the engine. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
		FAILED,
		COMPLETE
	}

	/** How a restore of purchases ended, as reported to the engine. */
	public enum RestoreState {
		COMPLETE,
		ABORTED,
		ERROR
	}
}
