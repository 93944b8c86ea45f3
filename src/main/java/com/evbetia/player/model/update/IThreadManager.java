/*
 * Declares how update work is threaded: setup and shutdown against the app context, creating,
 * detaching and shutting down executors, and running tasks immediately, by priority, cancellably
 * or on a recurring schedule.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Executor service helper
 */
public interface IThreadManager {

    void init(IAppContext ctx);

    void shutdown(IAppContext ctx);

    ScheduledExecutorService createSingleThreadExecutor(String threadName, int priority);

    String detachExecutor(ExecutorService runner);

    void execute(Runnable task);

    void execute(int priority, Runnable task);

    void cancel(Runnable task);

    /**
     * Takes the recurring delay before the initial delay, the reverse of
     * ScheduledExecutorService's argument order.
     */
    void scheduleRecurrentUpdate(int priority, UpdateThreadManager.PriorityRunnable runnable, int delay, int initialDelay);

    void runUpdate(int priority, UpdateThreadManager.PriorityRunnable runnable);

    void shutdownExecutor(ExecutorService executor, int amount);
}
