package com.evbetia.player.util;

/**
 * Listener told of a change of an observable object.
 */
public interface IListener<ObservableT, ArgT> {
    /**
     * @param observable object that changed
     * @param arg what changed
     */
    void update(ObservableT observable, ArgT arg);
}
