/*
 * Bridges an Android Context to a native runtime. start() first exports locale, metadata, intent
 * extras, storage paths and device details as environment variables through kdSetenvNative, then
 * calls kdInitNative; stop() calls kdShutdownNative. Native code calls back into the
 * package-private methods to open assets and URLs, query display attributes, show dialogs, toggle
 * the idle timer, and create windows, stores, downloads and dispatch sources. It also schedules
 * work on a main-thread queue or one of three executors. Activity and permission results come in
 * through the forwarding methods and fan out to the listener sets, and promisePermissions adds a
 * one-shot listener whose future a background thread can block on.
 */
package com.g5e;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class KDNativeContext
{
    /**
     * Callback kept in onResultListeners; it receives every activity result that onActivityResult
     * forwards, whatever its request code.
     */
    public static interface OnResultListener
    {
        public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Neither hook is read or run anywhere in this class; it only exposes them.
     */
    public Runnable onMainLayoutAdded;
    public Runnable onMainLayoutRemoved;

    /**
     * Being a HashSet, a listener added twice is called once and the call order is unspecified;
     * the set must not change while a forwarding loop iterates it.
     */
    public final Set<OnResultListener> onResultListeners = new HashSet<OnResultListener>();
    /**
     * FuturePermission instances enter and leave this set only through tasks posted to
     * dispatchMainQueue.
     */
    public final Set<OnRequestPermissionsResultCallback> onPermissionsResultListeners = new HashSet<OnRequestPermissionsResultCallback>();

    /**
     * May or may not be an Activity, so Activity-only features go through getActivity and can get
     * null.
     */
    private final Context m_Context;

    public KDNativeContext(Context context)
    {
        m_Context = context;
    }

    /**
     * init must run before kdInitNative so native startup already sees the environment; any
     * checked exception from init, such as a missing package entry, is rethrown as an Error so
     * native init is never reached half-configured.
     */
    public void start()
    {
        try
        {
            init();
        }
        catch (Exception e)
        {
            throw new Error(e);
        }
        kdInitNative();
    }

    public void stop()
    {
        kdShutdownNative();
    }

    /**
     * Only a sensor-driven or unspecified orientation can change the screen size here; cached
     * metrics are read, invalidated and re-read, and native code hears of it only if a dimension
     * changed, e.g. 1080x1920 becoming 1920x1080.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            {
                DisplayMetrics prev = KDUtils.getDisplayMetrics(m_Context);
                KDUtils.invalidateDisplayMetrics(m_Context);
                DisplayMetrics curr = KDUtils.getDisplayMetrics(m_Context);
                if (prev.widthPixels != curr.widthPixels || prev.heightPixels != curr.heightPixels)
                {
                    kdDisplayChanged();
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (OnResultListener listener : onResultListeners)
        {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null when the context is, for example, an Application or a Service.
     */
    public Activity getActivity()
    {
        if (m_Context instanceof Activity)
        {
            return (Activity)m_Context;
        }
        return null;
    }

    /**
     * Each listener gets every request code and must filter for its own.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (OnRequestPermissionsResultCallback listener : onPermissionsResultListeners)
        {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Future completed by the permission result carrying its own requestCode: 0 when
     * KDUtils.verifyPermissions accepts the grants, -1 otherwise. Each instance takes the next
     * value of a static counter, so codes count up by one from just above the starting value.
     */
    static class FuturePermission implements Future<Integer>, OnRequestPermissionsResultCallback
    {
        private static int lastRequestCode = 0xC0DE;
        final int requestCode = ++FuturePermission.lastRequestCode;

        /**
         * Null until the matching result arrives; volatile so isDone on a waiting thread sees the
         * write made on the main thread.
         */
        private volatile Integer mResult;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            // Results for other requests reach this listener too and are ignored.
            if (requestCode == this.requestCode)
            {
                synchronized (this)
                {
                    mResult = KDUtils.verifyPermissions(grantResults) ? 0 : -1;
                    // Wakes every thread blocked in either get method.
                    notifyAll();
                }
            }
        }
        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            return isCancelled();
        }
        @Override
        public boolean isCancelled()
        {
            return false;
        }
        @Override
        public boolean isDone()
        {
            return mResult != null;
        }
        /**
         * Blocks until the result is set. It must not run on the main looper, since the result is
         * delivered there and waiting would keep it from ever arriving; the assert checks this
         * only when assertions are enabled.
         */
        @Override
        public Integer get() throws InterruptedException, ExecutionException
        {
            // checked under the lock, so a result that comes between the check and the wait isn't missed
            synchronized (this)
            {
                while (!isDone())
                {
                    assert(Looper.myLooper() != Looper.getMainLooper());
                    wait();
                }
            }
            return mResult;
        }
        /**
         * A positive timeout gives one wait of that length, then a TimeoutException if still not
         * done, e.g. 500 ms. A timeout of 0 becomes wait(0), which waits without limit, so it then
         * behaves like get().
         */
        @Override
        public Integer get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
        {
            synchronized (this)
            {
                while (!isDone())
                {
                    assert(Looper.myLooper() != Looper.getMainLooper());
                    wait(unit.toMillis(timeout));
                    if (timeout > 0 && !isDone())
                        throw new TimeoutException();
                }
            }
            return mResult;
        }
    }

    /**
     * Returns null without an Activity. Registration and the system request are both posted to the
     * main queue, so the future comes back before the request is made. It completes only once that
     * queue has run and the user has answered, after which the subclass posts its own removal from
     * the listener set.
     */
    public Future<Integer> promisePermissions(final String[] permissions)
    {
        final Activity activity = getActivity();
        if (activity == null) return null;

        final FuturePermission permission = new FuturePermission() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (isDone()) {
                    final FuturePermission self = this;
                    // removal is posted so the listener set isn't modified while it is being iterated
                    dispatchMainQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionsResultListeners.remove(self);
                        }
                    });
                }
            }
        };
        dispatchMainQueue.post(new Runnable() {
            @Override
            public void run() {
                // Added in the same task, before the request, so the result can never arrive while
                // the listener is missing.
                KDNativeContext.this.onPermissionsResultListeners.add(permission);
                ActivityCompat.requestPermissions(activity, permissions, permission.requestCode);
            }
        });
        return permission;
    }

    /**
     * A NativeActivity context counts as holding every permission without asking the system.
     */
    boolean checkPermission(String permission)
    {
        return (m_Context instanceof NativeActivity)
                || ContextCompat.checkSelfPermission(m_Context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Also false without an Activity. On the main looper it posts the request but returns false at
     * once, because blocking there would stall the looper that delivers the answer; on other
     * threads it blocks until the user answers.
     */
    boolean requestPermission(String permission) throws InterruptedException, ExecutionException
    {
        Future<Integer> result = promisePermissions(new String[]{
                permission
        });
        return result != null && Looper.myLooper() != Looper.getMainLooper() ? result.get() == 0 : false;
    }

    /**
     * Sources are exported in order: application metadata, the launched activity's metadata,
     * intent extras, then fixed paths and device values.
     */
    private void init() throws PackageManager.NameNotFoundException
    {
        kdSetenvNative("KD_LOCALE", Locale.getDefault().toString()); // format: [language]_[COUNTRY]

        Bundle app	= m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if(app != null)
            kdSetenvBundle(app);

        Intent intent = null;
        if(m_Context instanceof Activity)
            intent = ((Activity) m_Context).getIntent();

        if(intent != null)
        {
            // intent.getComponent names the activity that was launched; its own metadata follows
            // the application's.
            Bundle bundle = m_Context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA).metaData;
            if(bundle != null)
                kdSetenvBundle(bundle);

            bundle = intent.getExtras();
            if(bundle != null)
            {
                kdSetenvBundle(bundle);

                // OBB paths passed as extras are checked up front, and an unreadable one aborts
                // start with an Error.
                if(bundle.containsKey("KD_OBB_PATH"))
                {
                    String path = bundle.get("KD_OBB_PATH").toString();
                    if(!new File(path).canRead())
                        throw new Error("can't read " + path);
                }

                if(bundle.containsKey("KD_OBB_PATCH_PATH"))
                {
                    String path = bundle.get("KD_OBB_PATCH_PATH").toString();
                    if(!new File(path).canRead())
                        throw new Error("can't read " + path);
                }
            }
        }

        kdSetenvNative("KD_APK_PATH", m_Context.getApplicationInfo().sourceDir);
        kdSetenvNative("KD_APP_PATH", m_Context.getApplicationInfo().nativeLibraryDir);
        kdSetenvNative("KD_TMP_PATH", KDUtils.getInternalCachePath(m_Context));
        kdSetenvNative("KD_DATA_PATH", KDUtils.getInternalDataPath(m_Context));
        kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getExternalDataPath(m_Context));
        kdSetenvNative("KD_CACHE_PATH", KDUtils.getExternalCachePath(m_Context));
        kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
        kdSetenvNative("KD_JAR_VERSION", " JAR v1 (" + KDVersion.BUILD_DATE + ")");
        kdSetenvNative("KD_UDID", KDUtils.getUDID(m_Context));
        kdSetenvNative("KD_ATTRIB_PLATFORM", "Android (" + Build.MANUFACTURER + " " +  Build.MODEL + "," + Build.BOARD + ") v" + Build.VERSION.RELEASE);

        // The Bluetooth name is optional: no adapter, a null name or any Throwable, such as a
        // SecurityException without Bluetooth permission, just leaves COMPUTERNAME unset.
        try
        {
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            if (bta != null)
            {
                String name = bta.getName();
                if (name != null)
                {
                    kdSetenvNative("COMPUTERNAME", name);
                }
            }
        }
        catch(Throwable r)
        {
            System.out.println(r);
        }
    }

    /**
     * Implemented in the native library; the int returned by kdSetenvNative is not checked by any
     * caller here.
     */
    private native void kdInitNative();
    private native void kdShutdownNative();
    private native int kdSetenvNative(String key, String value);
    private native void kdDisplayChanged();
    /**
     * Returns a file descriptor or -1, and writes the start offset and length into result[0] and
     * result[1].
     */
    private native int kdOpenAssetFd(String fileName, long[] result);
    /**
     * it is the chosen button's index 0 to 2, or -1 when the dialog closed without a button press.
     */
    private native void kdShowMessageNative(long flags, int it);
    private native void kdOpenURL_done(long cb, int err);

    /**
     * Holds posted work until dispatchMainPump calls its run method; permission requests and
     * redirect hops also go through it.
     */
    static final KDDispatchQueue dispatchMainQueue = new KDDispatchQueue();
    /**
     * Indexed 0 to 2 by the queue number native code passes; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    static final ScheduledExecutorService [] dispatchExecutors = {
            new KDDispatchExecutor(2),
            new KDDispatchExecutor(5),
            new KDDispatchExecutor(9)
    };

    static void dispatchMainPump()
    {
        dispatchMainQueue.run();
    }
    /**
     * Context and function arrive from native code as longs; NativeWorkItem.obtain wraps them into
     * a Runnable.
     */
    static void dispatchMainAsync(long context, long function)
    {
        dispatchMainQueue.post(KDDispatchQueue.NativeWorkItem.obtain(context, function));
    }
    static void dispatchGlobalAsync(int queue, long context, long function)
    {
        dispatchExecutors[queue].execute(KDDispatchQueue.NativeWorkItem.obtain(context, function));
    }
    static void dispatchGlobalAfter(int queue, long delay, long context, long function)
    {
        // The delay is in nanoseconds, so 16 ms arrives as 16000000.
        dispatchExecutors[queue].schedule(KDDispatchQueue.NativeWorkItem.obtain(context, function), delay, TimeUnit.NANOSECONDS);
    }

    /**
     * Type codes shared with native callers of dispatchSourceCreate; the values must match on both
     * sides.
     */
    static final int KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK = 0;
    static final int KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE = 1;
    static final int KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS = 2;

    /**
     * Returns null for an unknown type, for a display link below API 16, and for network status
     * without ACCESS_NETWORK_STATE, so callers must handle null.
     */
    KDNativeDispatchSource dispatchSourceCreate(int type)
    {
        switch (type)
        {
            case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    // android.view.Choreographer shipped with API 16+
                    return new KDDispatchSourceDisplayLink(m_Context);
                }
                break;

            case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE:
                return new KDDispatchSourceMemoryPressure(m_Context);

            case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS:
                if (checkPermission(Manifest.permission.ACCESS_NETWORK_STATE))
                    return new KDDispatchSourceNetworkStatus(m_Context);
                break;
        };

        return null;
    }

    /**
     * adoptFd hands ownership of the descriptor to the returned AssetFileDescriptor, which closes
     * it when it is closed.
     */
    AssetFileDescriptor openAssetFd(String fileName) throws IOException
    {
        long[] result = new long[2];

        int r = kdOpenAssetFd(fileName, result);
        if(-1 == r)
            throw new FileNotFoundException("Asset file: " + fileName);
        return new AssetFileDescriptor(ParcelFileDescriptor.adoptFd(r), result[0], result[1]);
    }

    int kdQueryAttrib_WIDTH()
    {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        return dm.widthPixels;
    }

    int kdQueryAttrib_HEIGHT()
    {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        return dm.heightPixels;
    }

    int kdQueryAttrib_DPI()
    {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        // The int cast happens before the division, e.g. 160.5 + 159.9 = 320.4 becomes 320, then
        // 160.
        return (int)(dm.xdpi + dm.ydpi) / 2;
    }

    /**
     * The app argument is unused. Store links starting with http take the redirect-following
     * market path; anything else, or an exception while setting that up such as a malformed URL,
     * falls back to the generic open.
     */
    void kdOpenURL(final long cb, String url, String app)
    {
        try
        {
            if(url.startsWith("http"))
            {
                if(url.contains("play.google.com"))
                {
                    kdOpenURL_market(cb, url, "Play Store");
                    return;
                }

                if(url.contains("amazon.com"))
                {
                    kdOpenURL_market(cb, url, "Amazon Appstore");
                    return;
                }
            }
        }
        catch(Exception e) { }

        kdOpenURL_generic(cb, url);
    }

    /**
     * Follows one redirect per call: the status is read on an AsyncTask thread, a 301 or 302
     * Location re-enters this method on the main queue, and any other status opens the current URL
     * generically. A short link answering 302 to the store page thus makes two calls, then opens
     * that page.
     */
    private void kdOpenURL_market(final long callback, String url, final String market) throws IOException
    {
        final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed by hand so each hop gets its own toast and its own fallback URL.
        http.setInstanceFollowRedirects(false);

        final Toast toast = Toast.makeText(m_Context, String.format(KDUtils.getLocalized("contacting_%s"), market), Toast.LENGTH_SHORT);
        toast.show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Captured before the request, so every fallback opens this hop's URL rather than
                // the Location.
                final String url = http.getURL().toString();
                try {
                    if (http.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
                    {
                        // the next hop shows its toast, so it starts from the main looper
                        final String location = http.getHeaderField("Location");
                        dispatchMainQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    kdOpenURL_market(callback, location, market);
                                } catch (Throwable t) {
                                    kdOpenURL_generic(callback, url);
                                }
                            }
                        });
                    }
                    else
                        kdOpenURL_generic(callback, url);
                } catch (Throwable t) {
                    kdOpenURL_generic(callback, url);
                } finally {
                    // Runs on every path, so the toast never outlives the request and the
                    // connection is always closed.
                    toast.cancel();
                    http.disconnect();
                }
            }
        });
    }

    /**
     * Reports to native exactly once per call: 0 if the activity started, 1 if building or
     * starting the intent threw, for example an ActivityNotFoundException when no app handles the
     * URL.
     */
    private void kdOpenURL_generic(long cb, String url)
    {
        try
        {
            m_Context.startActivity(KDUtils.intentForURL(url));
            kdOpenURL_done(cb, 0);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            kdOpenURL_done(cb, 1);
        }
    }

    /**
     * Each non-null value is exported via toString, so an Integer 42 or a Boolean true becomes the
     * text "42" or "true".
     */
    void kdSetenvBundle(Bundle bundle)
    {
        for(String key : bundle.keySet())
        {
            Object obj = bundle.get(key);
            if(obj == null)
                continue;

            String value = obj.toString();
            if(value == null)
                continue;

            kdSetenvNative(key, value);
        }
    }

    /**
     * Up to three buttons map to positive, negative and neutral in array order, and entries beyond
     * three are ignored; once guarantees native hears exactly one result per dialog.
     */
    void kdShowMessage(final String title, final String message, String[] buttons, final long flags)
    {
        final boolean[] once = new boolean[1];

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(!once[0])
                {
                    // which is BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2 or BUTTON_NEUTRAL -3, so -(1
                    // + which) gives 0, 1 or 2, the button's index in the array.
                    kdShowMessageNative(flags, -(1 + which));
                    // Set before dismiss, so the dismiss listener then sees it and does not also
                    // report -1.
                    once[0] = true;
                    dialog.dismiss();
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(m_Context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Any dismissal that no button click caused is reported as -1.
                if(!once[0])
                {
                    kdShowMessageNative(flags, -1);
                    once[0] = true;
                }
            }
        });

        if(buttons != null)
        {
            if(buttons.length > 0) dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttons[0], callback);
            if(buttons.length > 1) dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttons[1], callback);
            if(buttons.length > 2) dialog.setButton(AlertDialog.BUTTON_NEUTRAL , buttons[2], callback);
        }
        dialog.show();
    }

    /**
     * True means the idle timer runs, that is FLAG_KEEP_SCREEN_ON is clear; like the setter it
     * needs an Activity context.
     */
    boolean kdGetIdleTimerState()
    {
        int flags = getActivity().getWindow().getAttributes().flags;
        return (flags & LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    }

    /**
     * Turning the idle timer off sets FLAG_KEEP_SCREEN_ON so the screen stays on.
     */
    void kdSetIdleTimerState(boolean enabled)
    {
        if(enabled)
            getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    KDNativeWindow kdCreateWindow(long handle)
    {
        return new KDNativeWindow(m_Context, handle);
    }

    KDNativeWebWindow kdCreateWebWindow(long handle)
    {
        return new KDNativeWebWindow(m_Context, handle);
    }

    KDNativeWebWindow kdCreateWebDialog(long handle, int padding, String closebutton)
    {
        return new KDNativeWebWindow(m_Context, handle, padding, closebutton);
    }

    KDNativeVideoWindow kdCreateVideoWindow(long handle)
    {
        return new KDNativeVideoWindow(this, handle);
    }

    KDNativeStore kdCreateStore(long handle, String id) throws Exception
    {
        return KDNativeStore.create(this, handle, id);
    }

    KDNativeNotification kdCreateNotification(long handle)
    {
        return new KDNativeNotification(m_Context, handle);
    }

    Object[] kdQueryScheduledNotifications()
    {
        return KDNativeNotification.queryScheduledNotifications(m_Context);
    }

    KDNativeDownload kdCreateDownload(String url, String headers, boolean allowedOverMetered)
    {
        return KDNativeDownload.create(this, url, headers, allowedOverMetered);
    }

    KDNativeDownload kdQueryDownload(String id)
    {
        return KDNativeDownload.query(this, id);
    }

    static Class<?> kdGetClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name);
    }

    /**
     * The suffix is appended with no separator, so package_ needs a leading dot: ".amzn" with
     * cname "X" gives com.g5e.amzn.X, and null gives com.g5e.X.
     */
    static Class<?> kdGetSubPackageClass(String package_, String cname) throws ClassNotFoundException
    {
        String class_ = KDNativeContext.class.getName();
        class_ = class_.substring(0, class_.lastIndexOf('.'));

        if(package_ != null)
            class_ += package_;
        return kdGetClass(class_ + "." + cname);
    }

    static final String[] KNOWN_STORE_SUFFIXES = {
            ".amzn"
    };

    /**
     * With no package given, the first known suffix found in the app's package name is used, so an
     * app id containing .amzn loads the class from com.g5e.amzn.
     */
    Class<?> kdGetStoreClass(String class_, String package_) throws ClassNotFoundException
    {
        if(package_ == null)
        {
            String name = m_Context.getPackageName();
            for(String suffix : KNOWN_STORE_SUFFIXES)
            {
                if(name.contains(suffix))
                {
                    package_ = suffix;
                    break;
                }
            }
        }
        return kdGetSubPackageClass(package_, class_);
    }
}
