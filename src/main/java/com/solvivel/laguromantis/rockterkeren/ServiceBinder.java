/*
 * Wraps a service in a Binder for bound clients, which read it through serviceReference.get();
 * that call returns null once the service has been garbage collected.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; it holds the service weakly so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
