/*
 * Holds the service through a weak reference so the binder does not keep it alive; get() returns
 * null once the service is collected.
 */
package com.nordaria.realanimalsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands out from onBind: it holds the service weakly, and a bound
 * client reads it back with serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
