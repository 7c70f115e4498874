/*
 * A client reads the service through serviceReference.get(). That call returns null once the
 * service has been garbage-collected, so callers must check for null.
 */
package com.rentabex.techwolvessongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. It is held weakly, so a binder kept by a client does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
