package com.evbetia.player.model.update;

/**
 * Runs a task on the UI thread, once or periodically
 */
public interface IUpdateInvoker {

    void start();

    void stop();

    /**
     * Turns off the trace logs of the runs after the first one (for frequent periodic tasks).
     */
    void setSuppressSubsequentTraces(boolean suppress);
}
