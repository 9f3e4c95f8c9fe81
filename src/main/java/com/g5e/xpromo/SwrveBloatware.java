/*
 * Analytics listener that drives a Swrve SDK instance through the activity lifecycle and turns the
 * game's text reports into Swrve calls. onInitialize must come first: it takes the shared
 * instance, routes custom button actions to native onEvent, and starts Swrve with push and the
 * client UDID. Before that and after onShutdown, the lifecycle, report and offer hooks do nothing
 * and getResourceAttribute returns null. onPurchase keeps the store's Bundle so the next
 * inapp_purchase report can carry its purchase data.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.swrve.sdk.ISwrve;
import com.swrve.sdk.SwrveInstance;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.HashMap;

class SwrveBloatware implements IActivityListener {

    protected int m_appId;
    protected String m_apiKey;
    protected String m_clientUDID;
    protected ISwrve m_swrveInstance;
    protected Activity m_activity;

    protected Bundle m_iapData;

    SwrveBloatware(int _appId, String _apiKey, String _clientUDID) {
        m_appId = _appId;
        m_apiKey = _apiKey;
        m_clientUDID = _clientUDID;
        m_swrveInstance = null;
    }

    @Override
    public void onInitialize(Activity _activity) {

        m_activity = _activity;
        m_swrveInstance = SwrveInstance.getInstance();
        m_swrveInstance.setCustomButtonListener(new ISwrveCustomButtonListener() {
            @Override
            public void onAction(String _offerId, String _action) {
                onEvent(_offerId, _action);
            }
        });

        // Default sender ID, overridden by the PW_PROJECT_ID meta-data (its first character is dropped).
        String gcmProjectId = "YOUR_GCM_SENDER_ID";
        try {
            PackageManager packageManager = m_activity.getPackageManager();
            String packageName = m_activity.getPackageName();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Any failure here, such as absent meta-data or an absent key, is swallowed and the
            // default ID stays.
            gcmProjectId = appInfo.metaData.getString("PW_PROJECT_ID").substring(1);
        } catch (Exception e) {
        }
        Log.i("SwrveBloatware", "GCM Project ID: \"" + gcmProjectId + "\"");
        // Register with Swrve, identifying the user by the client UDID.
        SwrveConfig config = SwrveConfig.withPush(gcmProjectId);
        config.setUserId(m_clientUDID);
        m_swrveInstance.onCreate(_activity, m_appId, m_apiKey, config);
    }

    @Override
    public void onShutdown() {
        if (m_swrveInstance != null)
            m_swrveInstance.onDestroy(m_activity);
        m_swrveInstance = null;
    }

    @Override
    public void onSuspend() {
        if (m_swrveInstance != null)
            m_swrveInstance.onPause();
    }

    @Override
    public void onResume() {
        if (m_swrveInstance != null)
            m_swrveInstance.onResume(m_activity);
    }

    @Override
    public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _purchaseToken) {
        // A null or non-Bundle request is ignored and leaves any earlier Bundle in place.
        if (_storeRequest != null && (_storeRequest instanceof Bundle))
            m_iapData = (Bundle) _storeRequest;
    }

    @Override
    public void onReport(long _context, String _command, String[] _parameters) {

        if (m_swrveInstance == null || _parameters.length == 0)
            return;

        if (_command.equals("inapp_purchase")) {
            // Example: parameters {"x", "gems_100", "4.99"} give product gems_100 and price 4.99;
            // the price comes from the last entry only when there are more than two entries, and
            // with two it stays 0.0.
            String product = _parameters[1];
            double price = 0.0;
            if (_parameters.length > 2)
                price = Double.parseDouble(_parameters[_parameters.length - 1]);
            // A stored Bundle is used once, sending its purchase data and signature with the
            // purchase, and is then cleared so a later report without a new Bundle falls back to
            // iap.
            if (m_iapData != null) {
                m_swrveInstance.iapPlay(product, price, "USD", m_iapData.getString("INAPP_PURCHASE_DATA"), m_iapData.getString("INAPP_DATA_SIGNATURE"));
                m_iapData = null;
            } else {
                m_swrveInstance.iap(1/*quantity */, product, price, "USD");
            }
        } else if (_command.equals("inc_level")) {
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("level", _parameters[1]);
            m_swrveInstance.userUpdate(attributes);
        } else if (_command.equals("item_buy_for_resource") && _parameters.length >= 8) {
            String item = _parameters[1];
            // Fields sit at odd indexes: item at 1, count at 3, currency at 5 and cost at 7, so
            // {"x","sword","y","2","z","gold","w","50"} records 2 swords bought for 50 gold.
            int count = Integer.parseInt(_parameters[3]);
            String currency = _parameters[5];
            int cost = Integer.parseInt(_parameters[7]);
            m_swrveInstance.purchase(item, currency, cost, count);
        } else if (_command.equals("resource_change") && _parameters.length >= 12) {
            String currency = _parameters[1];
            // The amount subtracts index 5 and adds indexes 7, 9 and 11; for values 10, 3, 0 and 2
            // it is -10 + 3 + 0 + 2 = -5.
            int amount = -Integer.parseInt(_parameters[5]) + Integer.parseInt(_parameters[7]) + Integer.parseInt(_parameters[9]) + Integer.parseInt(_parameters[11]);
            m_swrveInstance.currencyGiven(currency, amount);
        }
    }

    @Override
    public void onShowOffer(String _offerID) {
        if (m_swrveInstance != null)
            m_swrveInstance.event(_offerID);
    }

    /**
     * Implemented in native code; it receives the offer ID and action of each custom button tap.
     */
    native void onEvent(String offerId, String action);

    public String getResourceAttribute(String _resource, String _attribute) {
        String res = null;
        if (m_swrveInstance != null) {
            SwrveResourceManager rm = m_swrveInstance.getResourceManager();
            if (rm != null)
                res = rm.getAttributeAsString(_resource, _attribute, null);
        }
        return res;
    }
}
