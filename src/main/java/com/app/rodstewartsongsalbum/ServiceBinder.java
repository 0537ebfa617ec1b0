/*
 * Wraps a service instance in a Binder so a caller in the same process can reach it through
 * getService.
 */
package com.app.rodstewartsongsalbum;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a bound caller gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
