/*
 * Hosts native rendering and input in a SurfaceView, passing its native handle to every native
 * call. The owning activity calls realize() to install the view as content and get the
 * SurfaceHolder, may call setSize to fix the buffer size, and calls destroy() to zero the handle.
 * Touch, hover, generic motion, key and input-method input become native pointer, joystick, key,
 * character and gamepad calls, and window focus changes are forwarded too. Soft keyboard
 * visibility is tracked from input-method results, and the splash check reports ready once the
 * surface exists and native code has counted a swap.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KDNativeWindow
    extends SurfaceView
    implements SurfaceHolder.Callback, KDActivity.SplashDelayer
{
    /**
     * First argument of every native call; set by the public constructor and zeroed by destroy(),
     * after which calls still run but pass 0.
     */
    protected long m_NativeHandle;

    /**
     * Receives the outcome of each show or hide request; its Handler is bound to the constructing
     * thread's Looper, so results are delivered on that thread.
     */
    protected ResultReceiver m_KeyboardResultReceiver;
    /**
     * Last visibility reported by the input method, not the one requested; false until the first
     * result arrives.
     */
    protected boolean        m_IsKeyboardShown;

    /**
     * Private so every instance goes through the handle-taking constructor; focusable in touch
     * mode so the view can take key and input-method input.
     */
    private KDNativeWindow(Context context)
    {
        super(context);
        setFocusableInTouchMode(true);
        m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Both hidden codes mean the keyboard is down; any other code, such as a shown or
                // unchanged-shown result, marks it as up.
                if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN ||
                    resultCode == InputMethodManager.RESULT_HIDDEN)
                    m_IsKeyboardShown = false;
                else
                    m_IsKeyboardShown = true;
            }
        };
        // Registers this view for its own surface lifecycle; of the three callbacks only
        // destruction is forwarded.
        getHolder().addCallback(this);
    }

    public KDNativeWindow(Context context, long nativeHandle)
    {
        this(context);
        m_NativeHandle = nativeHandle;
    }

    public SurfaceHolder realize()
    {
        // Precondition: the view's context is a KDNativeActivity, otherwise this cast throws
        // ClassCastException.
        KDNativeActivity activity = (KDNativeActivity)getContext();

        // Unspecified or sensor orientation lets the view fill its parent; any other requested
        // orientation sizes the view to the width and height from KDUtils.getDisplayMetrics.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ||
            activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            activity.setContentView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.FILL));
        } else {
            DisplayMetrics displayMetrics = KDUtils.getDisplayMetrics(activity);
            activity.setContentView(this, new FrameLayout.LayoutParams(
                displayMetrics.widthPixels, displayMetrics.heightPixels));
        }

        requestFocus();
        // If the window already has focus, native code is told at once rather than waiting for a
        // later focus change.
        if (hasWindowFocus())
            onWindowFocusChanged(true);

        return getHolder();
    }

    public void destroy()
    {
        // No native call is made here; events arriving afterwards pass a handle of 0.
        m_NativeHandle = 0;
    }

    public void setSize(int width, int height)
    {
        // Fixes the surface buffer size apart from the view's layout size; the system scales the
        // buffer to the view.
        getHolder().setFixedSize(width, height);
    }

    public void showKeyboard(boolean show)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Both calls report asynchronously to m_KeyboardResultReceiver, so isKeyboardShown can lag
        // behind a request.
        if (show)
            imm.showSoftInput(this, 0, m_KeyboardResultReceiver);
        else
            imm.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
    }

    public boolean isKeyboardShown()
    {
        return m_IsKeyboardShown;
    }

    // -------------------------------------------------------------------------
    // SurfaceHolder.Callback
    // -------------------------------------------------------------------------

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Creation and size changes are not forwarded; readiness is polled through isReadyToShow
        // instead.
        nativeOnSurfaceDestroyed(m_NativeHandle);
    }

    // -------------------------------------------------------------------------
    // View
    // -------------------------------------------------------------------------

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Pointer sources go to pointer handling, joystick sources to joystick
        // handling, everything else to the default implementation.

        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
            return nativeOnPointerEvent(m_NativeHandle, event);
        else if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
            return nativeOnJoystickEvent(m_NativeHandle, event);
        else
            return super.onGenericMotionEvent(event);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch and hover share the pointer path; the native result decides whether the event
        // counts as handled.
        return nativeOnPointerEvent(m_NativeHandle, event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event)
    {
        return nativeOnPointerEvent(m_NativeHandle, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Gamepad A and B buttons are additionally reported as Enter and Back.

        boolean consumed = nativeOnKeyEvent(m_NativeHandle, event.getAction(),
            event.getKeyCode(), event);

        // Character output runs whether or not the key was consumed: Delete sends a backspace,
        // Enter a newline, other keys their Unicode character; A and B match their own cases, so
        // they send no character.
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DEL:
                nativeOnCharEvent(m_NativeHandle, '\b', event);
                break;

            case KeyEvent.KEYCODE_ENTER:
                nativeOnCharEvent(m_NativeHandle, '\n', event);
                break;

            default: {
                int unichar = event.getUnicodeChar();
                // getUnicodeChar returns 0 for keys with no printable character, such as arrows,
                // so those send no character event.
                if (unichar != 0) {
                    nativeOnCharEvent(m_NativeHandle, unichar, event);
                }
            }   break;

            case KeyEvent.KEYCODE_BUTTON_A:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
                break;
        }

        // Only the first key call's result counts; the results of the mapped Enter and Back calls
        // are ignored. An unconsumed key gets a second chance as gamepad input.
        if (!consumed)
            consumed = nativeOnGamepadEvent(m_NativeHandle, event.getAction(),
                event.getKeyCode(), event);

        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Release sends no character events, only the key, its A or B mapping and the gamepad
        // fallback.
        boolean consumed = nativeOnKeyEvent(m_NativeHandle, event.getAction(),
            event.getKeyCode(), event);

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
                break;
        }

        if (!consumed)
            consumed = nativeOnGamepadEvent(m_NativeHandle, event.getAction(),
                event.getKeyCode(), event);

        return consumed;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // A multiple-key event with KEYCODE_UNKNOWN carries a string; each char is sent
        // separately, e.g. a two-char string gives two character events.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            String str = event.getCharacters();
            for (int i = 0; i < str.length(); i++)
                nativeOnCharEvent(m_NativeHandle, str.charAt(i), event);
        }
        // Always reports the event as unhandled, even after sending characters.
        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        // Asks for no full-screen extract editor, so the keyboard does not replace the view with
        // its own text field.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        // In non-full-editor mode BaseInputConnection turns committed text into key events, which
        // is how input-method text reaches onKeyDown and onKeyMultiple.
        return new BaseInputConnection(this, false) {
            // Text deletion from the IME is also reported as a DEL key press.

            private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DEL);
            // Both events are built once per connection and reused for every deletion.
            private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_DEL);

            @Override
            public boolean deleteSurroundingText(int leftLength, int rightLength) {
                // One down and up pair per call whatever the lengths, e.g. leftLength 3 still
                // yields a single backspace.
                KDNativeWindow.this.onKeyDown(KeyEvent.KEYCODE_DEL, delKeyDownEvent);
                KDNativeWindow.this.onKeyUp(KeyEvent.KEYCODE_DEL, delKeyUpEvent);
                return super.deleteSurroundingText(leftLength, rightLength);
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Forwarded after the framework update, so the view's own focus state is already current.
        nativeOnFocusChanged(m_NativeHandle, hasFocus);
    }

    // -------------------------------------------------------------------------
    // SplashDelayer
    // -------------------------------------------------------------------------

    @Override
    public boolean isReadyToShow()
    {
        // Needs a live surface and at least one swap counted by native code; a count of 0 keeps
        // the splash up.
        return getHolder().getSurface() != null && nativeGetSwapCount(m_NativeHandle) > 0;
    }

    /**
     * All natives are static and take the handle explicitly, so what they act on depends on
     * m_NativeHandle, not on this object.
     */
    static native void nativeOnSurfaceDestroyed(long nativeHandle);
    static native boolean nativeOnPointerEvent(long nativeHandle, MotionEvent event);
    static native boolean nativeOnJoystickEvent(long nativeHandle, MotionEvent motion);
    static native boolean nativeOnKeyEvent(long nativeHandle, int keyAction, int keyCode, Object event);
    static native boolean nativeOnCharEvent(long nativeHandle, int unicodeChar, Object event);
    static native boolean nativeOnGamepadEvent(long nativeHandle, int keyAction, int keyCode, Object event);
    static native void nativeOnFocusChanged(long nativeHandle, boolean hasFocus);
    static native int nativeGetSwapCount(long nativeHandle);
}
