/*
 * Service that loads the xpromo native library, serves the helper binder interface through native
 * method bodies, and reports package removals. onCreate starts the native context before
 * nativeCreate, and onDestroy undoes both in reverse order. The single Impl object answers bind
 * requests and also the uninstall handler, which calls it directly instead of through a Parcel.
 */
package com.g5e.xpromo;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.g5e.KDNativeContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class IsolatedHelperService extends IntentService {
    private KDNativeContext m_NativeContext;

    public IsolatedHelperService() {
        super(IsolatedHelperService.class.getName());
    }

    @Override
    public void onCreate() {
        System.loadLibrary("xpromo");
        m_NativeContext = new KDNativeContext(this);
        m_NativeContext.start();
        nativeCreate();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        nativeDestroy();
        m_NativeContext.stop();
        m_NativeContext = null;

        super.onDestroy();

        // Ends the process once teardown is done, so a later start runs onCreate in a new process
        // and loads the native library afresh.
        System.runFinalization();
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind whose action equals the interface's class name gets the binder; any other
        // action gets null, so that bind yields no connection.
        if (IHelperService.class.getName().equals(intent.getAction())) {
            return m_Binder;
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
            onHandleUninstall(intent);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void onHandleUninstall(Intent intent) {
        String playgroundId = "";
        try {
            // A failure here is only logged, so the report still goes out with an empty id.
            playgroundId = new JSONObject(m_Binder.getPlaygroundJson()).getString("id");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            // Intent data for a removed package is a URI of the form package:name, so dropping the
            // first 8 characters leaves the package name.
            String removedPackage = intent.getData().toString().substring(8);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String report = "[" + df.format(new Date()) + " GMT] uninstall_android('" + removedPackage + "', '"
                    + getPackageName() + "', '" + playgroundId + "')\n";

            Log.d("xpromo", report);
            m_Binder.sendReport("com.g5e.uninstalltracker", report);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private class Impl extends IHelperService.Stub {
        public native String getPlaygroundJson() throws RemoteException;
        public native boolean sendReport(String clientId, String post) throws RemoteException;
    }

    private final IHelperService.Stub m_Binder = new Impl();

    private native void nativeCreate();
    private native void nativeDestroy();
}
