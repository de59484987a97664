/*
 * Wraps a service object for a bound client, which reads the service through the public weak
 * reference.
 */
package com.ixlerel.dev14664.app744123;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the component that binds it. The service is held weakly
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it before use.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
