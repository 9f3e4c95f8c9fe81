package com.fentario.store.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play's billing service reports it: its JSON data and the signature over it.
 */
public class Purchase {

	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
