/*
 * Brings the player back once the user has left it and done nothing for the configured interval.
 * restoreMonitorStart records the start as the last interaction, adds a 1x1 overlay when overlays
 * are allowed, publishes itself in the static active field and posts itself on the main handler.
 * onUserInteraction is called by the overlay's touch listener or by the accessibility service, and
 * it only updates the time of the active instance. run() reposts itself for the remaining time
 * until a full interval passes with no interaction.
 */
package com.evbetia.player.app.services.restore;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidUtil;

/**
 * Brings the viewer back after the user has left it and not touched the device for the
 * "startOnInactivityInterval" ("startOnInactivity" setting). User interaction is seen through a
 * tiny overlay watching touches outside it (with the overlay permission) or through
 * UserInteractionListenerService (an accessibility service).
 */
public class ViewerRestoreMonitor implements Runnable {

    /**
     * This is the last started instance. Cancel clears it only while it still points to the
     * cancelling instance, so cancelling an older one leaves a newer one receiving reports.
     */
    private static volatile ViewerRestoreMonitor active;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private View overlay;
    /**
     * Volatile because onUserInteraction may write it from any caller while run() reads it on the
     * main thread.
     */
    private volatile long lastInteractionTime;

    /**
     * Called on user interaction from any source.
     */
    public static void onUserInteraction() {
        ViewerRestoreMonitor monitor = active;
        if (monitor != null) {
            monitor.lastInteractionTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Starts watching for inactivity, if start on inactivity is enabled.
     */
    public void restoreMonitorStart(Context ctx) {
        SharedStore sharedStore = AppContext.getInstance().getSharedStore();
        if (!sharedStore.isStartOnInactivity()) {
            return;
        }
        // Cancelling first keeps a repeated start from adding a second overlay or posting run()
        // twice.
        restoreMonitorCancel(ctx);
        context = ctx.getApplicationContext();
        // Timing starts at the start call, so with no interaction at all the restore comes exactly
        // one interval later.
        lastInteractionTime = SystemClock.elapsedRealtime();
        // Without the overlay permission, only the accessibility service reports interaction; if
        // it isn't running either, the restore fires after the interval regardless.
        if (AndroidUtil.canDrawOverlay(context)) {
            addOverlay();
        }
        active = this;
        AppContext.logger().debug(this, "restore monitor started");
        handler.postDelayed(this, sharedStore.getStartOnInactivityInterval());
    }

    public void restoreMonitorCancel(Context ctx) {
        handler.removeCallbacks(this);
        removeOverlay();
        if (active == this) {
            active = null;
            AppContext.logger().debug(this, "restore monitor cancelled");
        }
    }

    @Override
    public void run() {
        SharedStore sharedStore = AppContext.getInstance().getSharedStore();
        if (!sharedStore.isStartOnInactivity()) {
            // If the setting is switched off while watching, the next check stops the monitor
            // instead of restoring.
            restoreMonitorCancel(context);
            return;
        }
        long interval = sharedStore.getStartOnInactivityInterval();
        long idleTime = SystemClock.elapsedRealtime() - lastInteractionTime;
        if (idleTime >= interval) {
            AppContext.logger().info(this, "no user interaction for " + idleTime + " ms, restoring the player");
            restoreMonitorCancel(context);
            // Cancelling before the start request removes the overlay and stops the reports; a
            // delay of 0 asks for the start at once.
            App.requestFastStart(context, 0);
        } else {
            // Example: interval 300000 ms and a touch 100000 ms ago gives a repost in 200000 ms,
            // the earliest moment the idle time can reach the interval.
            handler.postDelayed(this, interval - idleTime);
        }
    }

    private void addOverlay() {
        overlay = new View(context);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onUserInteraction();
                // Returning false leaves the touch unconsumed for whatever handles it next.
                return false;
            }
        });
        // A 1x1 window that is not focusable and not touch-modal lets touches reach other windows.
        // WATCH_OUTSIDE_TOUCH still delivers an outside event to onTouch. From API 26 apps must
        // use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                AndroidAppContext.isSdk26Plus() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        getWindowManager().addView(overlay, params);
    }

    private void removeOverlay() {
        if (overlay != null) {
            getWindowManager().removeView(overlay);
            // Clearing the field makes a second removeOverlay a no-op, which matters because every
            // cancel calls it.
            overlay = null;
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
