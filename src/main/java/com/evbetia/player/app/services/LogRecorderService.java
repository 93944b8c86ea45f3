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
import com.evbetia.player.app.conf.AppContextBase;

import java.io.File;
import java.io.IOException;

/**
 * Records the system log (logcat) of the app into rotating files under "log/record" of the
 * storage directory, from its own process so that the recording goes on across player restarts.
 * Every start request writes its label (e.g. "app", "play", "stop") into the log as a marker.
 */
public class LogRecorderService extends Service {

    static final String ACTION_START = "com.evbetia.player.logrecord.START";
    static final String EXTRA_LABEL = "label";
    static final String RECORD_DIRECTORY = AppContextBase.LOGS_DIRECTORY + "/record";
    static final String RECORD_FILE = "logcat.txt";
    static final String RECORD_FILE_KBYTES = "1024";
    static final String RECORD_FILES_COUNT = "10";
    static final int NOTIFICATION_ID = 104;

    private static final Client client = new Client();

    private Process logcat;

    public static Client getRuntimeClient() {
        return client;
    }

    /**
     * Starts and stops the recording from any process.
     */
    public static class Client {

        /**
         * Starts recording if not recording yet, and marks the log with the label.
         */
        public void startRecord(Context ctx, String label) {
            AndroidAppContext.startService(ctx, new Intent(ctx, LogRecorderService.class)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_LABEL, label));
        }

        /**
         * @param notify tell the user by a toast
         */
        public void stopRecord(Context ctx, boolean notify) {
            ctx.stopService(new Intent(ctx, LogRecorderService.class));
            if (notify) {
                Toast.makeText(ctx, "log recording stopped", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AndroidAppContext.buildNotification(this, R.drawable.logrecord,
                App.NAME, "log recording", false));
        if (logcat == null) {
            File dir = new File(AppContext.getInstance().getStorageDirectory(), RECORD_DIRECTORY);
            dir.mkdirs();
            try {
                logcat = new ProcessBuilder("logcat", "-v", "threadtime",
                        "-f", new File(dir, RECORD_FILE).getAbsolutePath(),
                        "-r", RECORD_FILE_KBYTES, "-n", RECORD_FILES_COUNT).start();
                AppContext.logger().info(this, "log recording started in " + dir);
            } catch (IOException e) {
                AppContext.logger().error(this, "log recording failed to start", e);
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        String label = intent != null ? intent.getStringExtra(EXTRA_LABEL) : "restart";
        AppContext.logger().info(this, "==== log record: " + label + " ====");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (logcat != null) {
            logcat.destroy();
            logcat = null;
            AppContext.logger().info(this, "log recording stopped");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
