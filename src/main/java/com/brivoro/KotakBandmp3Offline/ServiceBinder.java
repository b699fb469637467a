/*
 * Wraps one service instance, so a bound client's getService returns it already typed, with no
 * cast.
 */
package com.brivoro.KotakBandmp3Offline;

import android.os.Binder;

/**
 * Returned by onBind, so a client in the same process can call the service directly.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
