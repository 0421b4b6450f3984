/*
 * Wraps a service in a binder that holds it only weakly; bound clients fetch it with
 * serviceReference.get() and must handle null.
 */
package com.evravel.djnyaman.nofinasia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client that keeps the binder
 * does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
