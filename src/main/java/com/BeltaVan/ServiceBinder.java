package com.BeltaVan;

import android.os.Binder;

/**
 * The Binder that a bound client gets. Clients run in the same process, so it hands out the service
 * itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
