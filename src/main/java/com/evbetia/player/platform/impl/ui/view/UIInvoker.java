package com.evbetia.player.platform.impl.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IUpdateInvoker;

/**
 * Runs a task on the UI thread through the main looper, once or every period. Periodic runs are
 * scheduled at fixed times from the start, so a slow run does not make later runs drift.
 */
public class UIInvoker implements IUpdateInvoker, Runnable {

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final Runnable task;
    private final int period;
    private final boolean asapStart;

    private boolean started = false;
    private boolean suppressSubsequentTraces = false;
    private boolean firstRunDone = false;
    private long nextRunTime;

    /**
     * One run, posted as soon as possible.
     */
    public UIInvoker(Runnable task) {
        this(task, 0, true);
    }

    /**
     * A period of 0 or less runs the task once. Otherwise it runs every period ms, the first time
     * at once if asapStart is set, else one period after start.
     */
    public UIInvoker(Runnable task, int period, boolean asapStart) {
        this.task = task;
        this.period = period;
        this.asapStart = asapStart;
    }

    @Override
    public synchronized void start() {
        if (!started) {
            started = true;
            nextRunTime = SystemClock.uptimeMillis() + (asapStart || period <= 0 ? 0 : period);
            UI_HANDLER.postAtTime(this, nextRunTime);
        }
    }

    @Override
    public synchronized void stop() {
        started = false;
        UI_HANDLER.removeCallbacks(this);
    }

    @Override
    public void setSuppressSubsequentTraces(boolean suppress) {
        suppressSubsequentTraces = suppress;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!started) {
                return;
            }
            if (period > 0) {
                // The next time is counted from the planned time; missed periods are skipped.
                long now = SystemClock.uptimeMillis();
                do {
                    nextRunTime += period;
                } while (nextRunTime <= now);
                UI_HANDLER.postAtTime(this, nextRunTime);
            } else {
                started = false;
            }
        }

        if ((!firstRunDone || !suppressSubsequentTraces) && AppContext.logger().isTrace(this)) {
            AppContext.logger().trace(this, "running UI task " + task);
        }
        firstRunDone = true;

        task.run();
    }
}
