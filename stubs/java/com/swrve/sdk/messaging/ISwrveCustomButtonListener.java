// Stand-in for the Swrve SDK (analytics and in-app messages): the listener for a message's custom button.
package com.swrve.sdk.messaging;

public interface ISwrveCustomButtonListener {
	void onAction(String offerId, String action);
}
