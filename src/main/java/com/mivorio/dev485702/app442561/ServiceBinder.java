package com.mivorio.dev485702.app442561;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        // Through the weak reference, the service can be collected while a client still holds the
        // binder.
        reference = new WeakReference<>(service);
    }
}
