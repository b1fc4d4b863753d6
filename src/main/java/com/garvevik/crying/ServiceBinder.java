package com.garvevik.crying;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, held weakly so the binder does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
