/*
 * Base for event sources that push data to native code until Cancel zeroes their native handle.
 */
package com.g5e;

import android.content.Context;

public abstract class KDNativeDispatchSource
{
    protected Context m_Context;
    protected long m_NativeHandle;

    public KDNativeDispatchSource(Context context)
    {
        m_Context = context;
    }

    protected native void PushData(long data);

    /**
     * Only the handle is cleared here; subclasses stop their own listening.
     */
    public void Cancel()
    {
        m_NativeHandle = 0;
    }
}
