package com.evbetia.player.app.service;

/**
 * Receives the typed result, or the error, of an asynchronous service request; called on the UI
 * thread.
 */
public interface IServiceResultListener<T> {

    void onResult(AbstractHttpService.AsyncRequestToken request, T result);

    void onError(AbstractHttpService.AsyncRequestToken request, Exception ex, String errorMessage);
}
