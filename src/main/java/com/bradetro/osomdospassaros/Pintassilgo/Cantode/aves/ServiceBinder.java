package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens: it holds a weak
 * reference to the service, so a screen that outlives the service finds nothing.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so a screen holding the binder doesn't keep a destroyed service alive; get() then
        // returns null.
        serviceRef = new WeakReference<T>(service);
    }
}
