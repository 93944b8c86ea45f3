package com.evbetia.player.app.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

/**
 * Keep-alive guard of the viewer, running in its own process. While the viewer shows a screen,
 * its view monitor reports alive every {@link #ALIVE_PERIOD} ms from the UI thread. When no report
 * comes for {@link #ALIVE_TIMEOUT} ms (the UI thread hangs or the player process died), the guard
 * kills the player process and restarts it with a fast start. A viewer that stops on purpose stops
 * its monitor, and the guard then waits for the next viewer.
 */
public class ViewerActivityGuardMonitorService extends Service {

    static final String ACTION_START = "com.evbetia.player.guard.START";
    static final String ACTION_ALIVE = "com.evbetia.player.guard.ALIVE";
    static final String ACTION_STOP_MONITOR = "com.evbetia.player.guard.STOP_MONITOR";

    static final long ALIVE_PERIOD = 10 * 1000;
    static final long ALIVE_TIMEOUT = 60 * 1000;
    static final long CHECK_PERIOD = 5 * 1000;
    static final int RESTART_DELAY = 2000;
    static final int NOTIFICATION_ID = 101;
    static final int RESTART_NOTIFICATION_ID = 102;

    private static final Client client = new Client();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean monitoring = false;
    private long lastAliveTime;

    /**
     * Alive reporting of the viewer's screen view.
     */
    public interface IViewMonitor {
        /**
         * Starts reporting alive from the UI thread of the view.
         */
        void start(View screenView);

        /**
         * Stops reporting; the guard stops watching until reports come again.
         */
        void stop();
    }

    public static Client getRuntimeClient() {
        return client;
    }

    /**
     * Controls the guard from any process.
     */
    public static class Client {

        public void guardMonitorStartService(Context ctx) {
            send(ctx, ACTION_START);
        }

        public void guardMonitorStopService(Context ctx) {
            ctx.stopService(new Intent(ctx, ViewerActivityGuardMonitorService.class));
        }

        /**
         * Stops watching the viewer, e.g. when the entry screen is shown; the service keeps running.
         */
        public void guardMonitorStop(Context ctx) {
            if (AppContext.getInstance().getSharedStore().isRestartKeepAlive()) {
                send(ctx, ACTION_STOP_MONITOR);
            }
        }

        public IViewMonitor createViewMonitor() {
            return new ViewMonitor();
        }

        static void send(Context ctx, String action) {
            AndroidAppContext.startService(ctx, new Intent(ctx, ViewerActivityGuardMonitorService.class).setAction(action));
        }
    }

    static class ViewMonitor implements IViewMonitor, Runnable {
        View view;

        @Override
        public void start(View screenView) {
            stop();
            view = screenView;
            view.post(this);
        }

        @Override
        public void stop() {
            if (view != null) {
                view.removeCallbacks(this);
                Client.send(view.getContext().getApplicationContext(), ACTION_STOP_MONITOR);
                view = null;
            }
        }

        @Override
        public void run() {
            if (view != null) {
                Client.send(view.getContext().getApplicationContext(), ACTION_ALIVE);
                view.postDelayed(this, ALIVE_PERIOD);
            }
        }
    }

    private final Runnable aliveCheck = new Runnable() {
        @Override
        public void run() {
            if (monitoring && SystemClock.elapsedRealtime() - lastAliveTime > ALIVE_TIMEOUT) {
                restartViewer();
            }
            handler.postDelayed(this, CHECK_PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler.postDelayed(aliveCheck, CHECK_PERIOD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AndroidAppContext.buildNotification(this, R.drawable.guardmonitor,
                App.NAME, "player keep alive guard", false));
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_ALIVE.equals(action)) {
            if (!monitoring) {
                AppContext.logger().info(this, "viewer reports alive, monitoring");
            }
            monitoring = true;
            lastAliveTime = SystemClock.elapsedRealtime();
        } else if (ACTION_STOP_MONITOR.equals(action)) {
            if (monitoring) {
                AppContext.logger().info(this, "viewer stopped, monitoring stopped");
            }
            monitoring = false;
        }
        return START_STICKY;
    }

    /**
     * Requests a fast start and kills the player's main process.
     */
    void restartViewer() {
        AppContext.logger().warn(this, "viewer has not reported alive for "
                + (SystemClock.elapsedRealtime() - lastAliveTime) + " ms, restarting the player");
        monitoring = false;
        AppContext.getInstance().displayNotification("guard", RESTART_NOTIFICATION_ID, R.drawable.guard,
                App.NAME, "the player stopped responding and has been restarted", true);
        App.requestFastStart(getApplicationContext(), RESTART_DELAY);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (getPackageName().equals(info.processName)) {
                android.os.Process.killProcess(info.pid);
            }
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(aliveCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
