/*
 * Restarts the player process at the next configured restart time. run() posts restartTimeReached
 * on a main-thread handler; that callback marks the restart as due and posts forcedRestart after
 * the force delay. While the restart is due, the finish listener added by start() restarts on the
 * first item end or playlist end, depending on the setting. If neither end comes, forcedRestart
 * restarts anyway. cancel() removes both callbacks and the listener, and
 * killAndRestartActivityProcess requests a new start and then kills the current process.
 */
package com.evbetia.player.app.services;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;

import java.util.Calendar;

/**
 * Scheduled restart of the viewer at the next of the "restartScheduleTimes". Once that time has
 * come, the player process is restarted at the end of the current item or of the playlist
 * (restartScheduleTimingMode), or after the force delay if no end comes first. run() schedules
 * the next restart from the current settings.
 */
public class ViewerActivityGuardRestarter implements Runnable {

    /**
     * Delay in ms passed to the start request, so the player comes back about 2 s after the kill.
     */
    static final int RESTART_DELAY = 2000;

    private final ScreenPresenter screenPresenter;
    private final ViewerActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by restartTimeReached, so finish events before the restart time are ignored.
     */
    private boolean restartDue = false;

    private final Runnable restartTimeReached = new Runnable() {
        @Override
        public void run() {
            SharedStore sharedStore = getAppContext().getSharedStore();
            getAppContext().getLogger().info(ViewerActivityGuardRestarter.this, "scheduled restart is due at the end of the "
                    + (sharedStore.isScheduleRestartOnItem() ? "item" : "playlist"));
            restartDue = true;
            // The force delay bounds the wait: with 600000 ms and a playlist that never ends, the
            // restart happens 10 minutes after the restart time.
            handler.postDelayed(forcedRestart, sharedStore.getScheduleRestartForceDelay());
        }
    };

    private final Runnable forcedRestart = new Runnable() {
        @Override
        public void run() {
            getAppContext().getLogger().info(ViewerActivityGuardRestarter.this, "scheduled restart forced after the delay");
            killAndRestartActivityProcess(true);
        }
    };

    private final PlaylistPresenter.OnPlaylistFinishListener finishListener = new PlaylistPresenter.OnPlaylistFinishListener() {
        @Override
        public boolean onPlaylistFinish(PlaylistPresenter presenter) {
            // Playlist ends act only when item mode is off, and item ends only when it is on, so
            // exactly one of the two callbacks can restart.
            if (restartDue && !getAppContext().getSharedStore().isScheduleRestartOnItem()) {
                killAndRestartActivityProcess(true);
            }
            return true;
        }

        @Override
        public boolean onPlaylistItemFinish(PlaylistPresenter presenter) {
            if (restartDue && getAppContext().getSharedStore().isScheduleRestartOnItem()) {
                killAndRestartActivityProcess(true);
            }
            return true;
        }
    };

    public ViewerActivityGuardRestarter(ScreenPresenter screenPresenter, ViewerActivity activity) {
        this.screenPresenter = screenPresenter;
        this.activity = activity;
    }

    private IAndroidAppContext getAppContext() {
        return AndroidAppContext.getInstance();
    }

    public void start() {
        screenPresenter.addOnFinishListener(finishListener);
        // The listener is registered before the first schedule, so finish events are seen as soon
        // as the restart falls due.
        run();
    }

    public void cancel() {
        handler.removeCallbacks(restartTimeReached);
        handler.removeCallbacks(forcedRestart);
        screenPresenter.removeOnFinishListener(finishListener);
        restartDue = false;
    }

    /**
     * (Re)schedules the restart at the next schedule time.
     */
    @Override
    public void run() {
        // Clears any pending schedule and due flag first, so calling run() again after a settings
        // change leaves exactly one schedule.
        handler.removeCallbacks(restartTimeReached);
        handler.removeCallbacks(forcedRestart);
        restartDue = false;
        Calendar restartTime = getAppContext().getSharedStore().getNextRestartScheduleTime();
        if (restartTime == null) {
            getAppContext().getLogger().info(this, "no restart time is set");
            return;
        }
        getAppContext().getLogger().info(this, "restart scheduled at " + restartTime.getTime());
        // The delay is measured against wall-clock time; a time already past gives a negative
        // delay, and the handler then runs the callback at once.
        handler.postDelayed(restartTimeReached, restartTime.getTimeInMillis() - System.currentTimeMillis());
    }

    public void killAndRestartActivityProcess(boolean fastRestart) {
        killAndRestartActivityProcess(activity, getAppContext(), fastRestart);
    }

    /**
     * Requests the start alarm (a fast start, which goes straight to playing, if fastRestart),
     * shuts the services down and kills the player process.
     */
    public static void killAndRestartActivityProcess(Activity activity, IAndroidAppContext appContext, boolean fastRestart) {
        appContext.getLogger().info(ViewerActivityGuardRestarter.class, "restarting the player process, fast restart: " + fastRestart);
        Context ctx = activity.getApplicationContext();
        // Asks the guard monitor to stop watching before the kill, so the missing alive reports
        // that follow aren't taken as a hang.
        appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(ctx);
        // The start request must be placed before the kill, because no code of this process runs
        // after killProcess.
        if (fastRestart) {
            App.requestFastStart(ctx, RESTART_DELAY);
        } else {
            App.requestStartAlarm(RESTART_DELAY);
        }
        appContext.shutdownAllServices();
        activity.finish();
        // Only this process is killed (myPid); the start requested above brings the player back.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
