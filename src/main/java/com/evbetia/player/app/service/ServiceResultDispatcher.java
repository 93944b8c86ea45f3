/*
 * Keeps typed result listeners weakly and delivers results or errors on the UI thread. Each
 * dispatch method copies the current listeners under the map lock and then posts one task that
 * calls them in order.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ServiceResultDispatcher<T> {

    /**
     * Weak keys: a listener stays registered only while its owner holds a strong reference;
     * re-adding the same listener keeps one entry.
     */
    Map<IServiceResultListener<T>, Object> listeners = new WeakHashMap<IServiceResultListener<T>, Object>(1);

    IAppContext appContext;

    public ServiceResultDispatcher(IAppContext appContext) {
        this.appContext = appContext;
    }

    public void addListener(IServiceResultListener<T> listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public void removeListener(IServiceResultListener<T> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Delivers the same request token and result object to every listener in the snapshot taken at
     * call time.
     */
    public void dispatchResult(final AbstractHttpService.AsyncRequestToken request, final T result) {

        final List<IServiceResultListener<T>> dispatchListeners;

        // The copy is taken under the lock so the map is never iterated on the UI thread while
        // another thread changes it.
        synchronized (listeners) {
            dispatchListeners = new ArrayList<IServiceResultListener<T>>(listeners.size());

            Iterator<IServiceResultListener<T>> it = listeners.keySet().iterator();

            while(it.hasNext()) {
                dispatchListeners.add(it.next());
            }
        }

        appContext.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (dispatchListeners) {
                    for(IServiceResultListener<T> listener : dispatchListeners) {
                        listener.onResult(request, result);
                    }
                }
            }
        });

    }

    /**
     * Works like dispatchResult but calls onError with the exception and message; a listener added
     * after this call does not receive this error.
     */
    public void dispatchError(final AbstractHttpService.AsyncRequestToken request, final Exception ex, final String errorMessage) {

        final List<IServiceResultListener<T>> dispatchListeners;

        synchronized (listeners) {
            dispatchListeners = new ArrayList<IServiceResultListener<T>>(listeners.size());

            Iterator<IServiceResultListener<T>> it = listeners.keySet().iterator();

            while(it.hasNext()) {
                dispatchListeners.add(it.next());
            }
        }

        appContext.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (dispatchListeners) {
                    for(IServiceResultListener<T> listener : dispatchListeners) {
                        listener.onError(request, ex, errorMessage);
                    }
                }
            }
        });

    }

}
