/*
 * Keeps one HttpConsoleServer running inside an Android foreground service, which is driven by
 * intents from the static Client. Each start request re-reads the shared settings. If the console
 * is disabled, the service stops; a restart request or a dead server replaces the server;
 * otherwise the running server is kept. The server field is the only state, and it is released in
 * onDestroy.
 */
package com.evbetia.player.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.console.http.HttpConsoleServer;
import com.evbetia.player.app.store.SharedStore;

import java.io.IOException;

/**
 * Runs the HTTP management console (HttpConsoleServer) in its own process, on the port and with
 * the credentials of the "manageConsole*" settings. It runs only while the console is enabled.
 */
public class ManageConsoleService extends Service {

    static final String ACTION_START = "com.evbetia.player.console.START";
    static final String EXTRA_RESTART = "restart";
    static final String EXTRA_NOTIFY = "notify";
    static final int NOTIFICATION_ID = 103;

    /**
     * There is one Client per process, and since it has no fields any caller may use it.
     */
    private static final Client client = new Client();

    private HttpConsoleServer server;

    public static Client getRuntimeClient() {
        return client;
    }

    /**
     * Starts and stops the console from any process.
     */
    public static class Client {

        /**
         * @param restart restart a running console, e.g. to apply changed settings
         * @param notify tell the user by a toast whether the console runs
         */
        public void start(Context ctx, boolean restart, boolean notify) {
            AndroidAppContext.startService(ctx, new Intent(ctx, ManageConsoleService.class)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_RESTART, restart)
                    .putExtra(EXTRA_NOTIFY, notify));
        }

        /**
         * @param notify tell the user by a toast
         */
        public void stop(Context ctx, boolean notify) {
            ctx.stopService(new Intent(ctx, ManageConsoleService.class));
            if (notify) {
                Toast.makeText(ctx, "manage console stopped", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IAppContext appContext = AppContext.getInstance();
        SharedStore sharedStore = appContext.getSharedStore();
        // startForeground is called before the enabled check, so the service enters the foreground
        // even when it stops at once.
        startForeground(NOTIFICATION_ID, AndroidAppContext.buildNotification(this, R.drawable.manage,
                App.NAME, "manage console on port " + sharedStore.getManageConsolePort(), false));
        if (!sharedStore.isManageConsoleEnabled()) {
            appContext.getLogger().info(this, "manage console is disabled, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, which the system passes when it restarts a START_STICKY service, counts
        // as neither restart nor notify.
        boolean restart = intent != null && intent.getBooleanExtra(EXTRA_RESTART, false);
        boolean notify = intent != null && intent.getBooleanExtra(EXTRA_NOTIFY, false);
        // A live server is kept unless a restart is asked, so repeated plain starts do not
        // recreate it, while a dead one is terminated and rebuilt below.
        if (server != null && (restart || !server.isAlive())) {
            server.terminate();
            server = null;
        }
        if (server == null) {
            // message is assigned on both the success and the failure path, so the toast can
            // report either outcome.
            String message;
            // Port, user and password are read only when the server is created, so changed
            // settings apply only after a restart request or a dead server.
            server = new HttpConsoleServer(appContext, sharedStore.getManageConsolePort(),
                    sharedStore.getManageConsoleUser(), sharedStore.getManageConsolePassword());
            try {
                server.start();
                message = "manage console started on port " + server.getPort();
                appContext.getLogger().info(this, message);
            } catch (IOException e) {
                message = "manage console failed to start on port " + server.getPort() + ": " + e.getMessage();
                appContext.getLogger().error(this, message, e);
                // Terminating the half-started server and clearing the field lets a later start
                // request try again with fresh settings.
                server.terminate();
                server = null;
                stopSelf();
            }
            if (notify) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Whatever ends the service, the running server is terminated with it.
        if (server != null) {
            server.terminate();
            server = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
