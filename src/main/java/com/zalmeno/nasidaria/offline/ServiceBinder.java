/*
 * Holds a reference to a local service so that clients in the same process can call it directly.
 */
package com.zalmeno.nasidaria.offline;

import android.os.Binder;

// Returned by onBind, so a bound client reaches the service itself.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
