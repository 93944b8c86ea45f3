/*
 * Keeps change listeners weakly and runs them on the UI thread; dispatch copies the current
 * listeners under the map lock, then posts one task that runs them in order.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 *
 * change listeners must be non thread consuming
 */
public class ServiceChangeDispatcher {

    /**
     * Weak keys: a listener is dropped once nothing else strongly references it, so callers must
     * keep their own reference; adding the same listener twice keeps one entry.
     */
    Map<Runnable, Object> listeners = new WeakHashMap<Runnable, Object>(1);

    IAppContext appContext;

    public ServiceChangeDispatcher(IAppContext appContext) {
        this.appContext = appContext;
    }

    public void addListener(Runnable listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public void removeListener(Runnable listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void dispatch() {

        final List<Runnable> dispatchListeners;

        // The snapshot means adds or removes during the UI run do not affect this dispatch.
        synchronized (listeners) {
            dispatchListeners = new ArrayList<Runnable>(listeners.size());

            Iterator<Runnable> it = listeners.keySet().iterator();

            while(it.hasNext()) {
                dispatchListeners.add(it.next());
            }
        }

        appContext.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (dispatchListeners) {
                    for(Runnable listener : dispatchListeners) {
                        listener.run();
                    }
                }
            }
        });

    }

}
