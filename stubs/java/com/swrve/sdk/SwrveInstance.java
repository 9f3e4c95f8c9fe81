// Stand-in for the Swrve SDK (analytics and in-app messages): keeps its settings and a line for each call
// it is given where a caller can read them back, holds the resources it is given, and sends nothing.
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwrveInstance implements ISwrve {
	private static final SwrveInstance instance = new SwrveInstance();

	public int appId;
	public SwrveConfig config;
	public ISwrveCustomButtonListener customButtonListener;
	public final SwrveResourceManager resourceManager = new SwrveResourceManager();
	/** One line a call: its name and its arguments, separated by spaces. */
	public final List<String> calls = new ArrayList<String>();

	public static ISwrve getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Activity activity, int appId, String apiKey, SwrveConfig config) {
		this.appId = appId;
		this.config = config;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void setCustomButtonListener(ISwrveCustomButtonListener listener) {
		customButtonListener = listener;
	}

	@Override
	public void event(String name) {
		calls.add("event " + name);
	}

	@Override
	public void purchase(String item, String currency, int cost, int quantity) {
		calls.add("purchase " + item + " " + currency + " " + cost + " " + quantity);
	}

	@Override
	public void currencyGiven(String currency, double amount) {
		calls.add("currencyGiven " + currency + " " + amount);
	}

	@Override
	public void iap(int quantity, String productId, double productPrice, String currency) {
		calls.add("iap " + quantity + " " + productId + " " + productPrice + " " + currency);
	}

	@Override
	public void iapPlay(String productId, double productPrice, String currency, String purchaseData, String dataSignature) {
		calls.add("iapPlay " + productId + " " + productPrice + " " + currency + " " + purchaseData + " " + dataSignature);
	}

	@Override
	public void userUpdate(Map<String, String> attributes) {
		calls.add("userUpdate " + attributes);
	}

	@Override
	public SwrveResourceManager getResourceManager() {
		return resourceManager;
	}
}
