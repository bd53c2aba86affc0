/*
 * Wraps a service object in a Binder so that a client in the same process can take it back with
 * getService.
 */
package com.garsario.devatamil.audiosongs;

import android.os.Binder;

/**
 * Hands the bound service to a component of the app.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Set once at construction; the binder only hands it out.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
