// Stand-in for the Swrve SDK (analytics and in-app messages): the calls the game makes on it.
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.Map;

public interface ISwrve {
	void onCreate(Activity activity, int appId, String apiKey, SwrveConfig config);
	void onPause();
	void onResume(Activity activity);
	void onDestroy(Activity activity);
	void setCustomButtonListener(ISwrveCustomButtonListener listener);
	void event(String name);
	void purchase(String item, String currency, int cost, int quantity);
	void currencyGiven(String currency, double amount);
	void iap(int quantity, String productId, double productPrice, String currency);
	void iapPlay(String productId, double productPrice, String currency, String purchaseData, String dataSignature);
	void userUpdate(Map<String, String> attributes);
	SwrveResourceManager getResourceManager();
}
