/*
 * Clients dereference the weak reference after binding; get() returns null once the service has
 * been garbage collected.
 */
package com.mivorio.dev540689.app537644;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process: it gives them the service itself.
 */
public class LocalBinder<T> extends Binder {

    /** Weak so a bound client does not keep a destroyed service alive. */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
