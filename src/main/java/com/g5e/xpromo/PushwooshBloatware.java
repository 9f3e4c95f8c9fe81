/*
 * Push-notification listener that starts the bundled Pushwoosh client when the activity
 * initializes and passes the device's hardware ID to native code. The constructor refuses to run
 * if another Pushwoosh SDK is on the classpath. onInitialize must run before sendTags, which needs
 * the context it stores.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import g5e.pushwoosh.PushManager;
import g5e.pushwoosh.internal.utils.RegistrationPrefs;

import java.util.Map;

class PushwooshBloatware implements IActivityListener {

    private PushManager     m_manager;
    private Context         m_context;
    final String            m_apiKey;

    static boolean classExists(String className) {
        boolean exists = false;
        try {
            Class.forName(className);
            exists = true;
        } catch (ClassNotFoundException e) {}
        return exists;
    }

    PushwooshBloatware(String _apiKey) {
        // Both class names are looked up by reflection, and finding either one aborts construction
        // with an Error.
        if (classExists("com.pushwoosh.PushManager") ||
            classExists("com.arellomobile.android.push.PushManager"))
            throw new Error("[xpromo] error: Pushwoosh SDK detected, remove it");
        m_apiKey = _apiKey;
    }

    @Override
    public void onInitialize(Activity _activity) {
        m_context = _activity;
        RegistrationPrefs.setProjectId(_activity, "YOUR_GCM_SENDER_ID");
        RegistrationPrefs.setApplicationId(_activity, m_apiKey);
        try {
            m_manager = PushManager.getInstance(_activity);
            m_manager.onStartup(_activity);
            m_manager.registerForPushNotifications();
            gotHardwareID(PushManager.getPushwooshHWID(_activity));
        } catch (Exception e) {
            // Any startup failure clears the manager and is rethrown as an Error, so a caller
            // catching only Exception will not catch it.
            m_manager = null;
            throw new Error(e);
        }
    }

    @Override
    public void onShutdown() {
        // Only the manager is cleared; m_context still holds the activity, so sendTags keeps using
        // it after shutdown.
        m_manager = null;
    }

    @Override
    public void onSuspend() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onReport(long _context, String _command, String[] _parameters) {

    }

    @Override
    public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _purchaseToken) {
    }

    @Override
    public void onShowOffer(String _offerID) {

    }

    public void sendTags(Map<String,Object> tags) {
        PushManager.sendTags(m_context, tags, null);
    }

    native void gotHardwareID(String hardwareId);
}
