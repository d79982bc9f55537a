package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients, who reach the service through it. The
 * reference is weak so a client that keeps the binder does not keep a destroyed service alive;
 * get() then returns null.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
