/*
 * Application subclass that, when created, stores itself in a static field, builds the Android app
 * context and, in debug builds, installs StrictMode policies. In the main process it then applies
 * the stored keep-screen-on, log recording and keep-alive guard settings. The static helpers use
 * the stored instance's context to set or cancel an exact wake-up alarm that launches a startup
 * activity, which is chosen from the shared store. getContext and the alarm helpers dereference
 * the static instance, so they need onCreate to have run and must not be called after onTerminate.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidRandomFix;

import de.akquinet.android.androlog.Log;

public class App extends LifecycleAwareApp {
  public static final String NAME = "SignagePlayer";

  /**
   * Request code used by every restart PendingIntent, so cancelStartAlarm rebuilds an intent that
   * matches the one requestStartAlarm registered.
   */
  private static final int REQUEST_ID_RESTART = 12;

  /**
   * Set at the start of onCreate and cleared in onTerminate; every static helper reads it.
   */
  private static App app;
  private IAndroidAppContext appContext;

  static {
    // Runs once when the class loads, before any instance exists, and only on API levels below 18.
    if (Build.VERSION.SDK_INT < 18) {
      AndroidRandomFix.apply();
    }
  }

  public static Context getContext() {
    return app.getApplicationContext();
  }

  @Override
  public void onCreate() {
    // Assigned first so that code reached from the rest of onCreate can already use getContext.
    app = this;
    appContext = AndroidAppContext.initFromApp(getApplicationContext());
    ILogger logger = appContext.getLogger();
    SharedStore sharedStore = AppContext.sharedStore();

    // The policies are only installed when the shared store reports a debug build.
    if (sharedStore.isDebug()) {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll()
        .detectCustomSlowCalls().penaltyLog().permitAll().build());
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    logger.info(this, "==== App.onCreate: " + appContext.getProcessLabel() +
      ", isMainProcess: " + appContext.isMainProcess() + ", '" + getPackageManager().getApplicationLabel(getApplicationInfo()) +
      "'" + ", " + (sharedStore.isDebug() ? "debug" : "release"));

    // Each process of the app creates its own App, so this block keeps the screen, log recorder
    // and guard service setup to the main process.
    if (appContext.isMainProcess()) {
      if (sharedStore.keepScreenOn()) {
        logger.debug(this, "keepScreenOn is enabled");
        AppContext.getInstance().keepScreenOn(true);
      }
      Context ctx = getApplicationContext();
      if (sharedStore.isLogRecorderEnabled()) {
        logger.debug(this, "log recording is enabled");
        appContext.getApplicationServices().getLogRecorder().startRecord(ctx, "app");
      } else {
        logger.debug(this, "log recording is disabled");
      }

      // The guard service is started or stopped on every main-process start, so it always follows
      // the current keep-alive setting.
      if (sharedStore.isRestartKeepAlive()) {
        logger.debug(this, "keep alive is enabled");
        appContext.getApplicationServices().getGuardMonitor().guardMonitorStartService(ctx);
      } else {
        logger.debug(this, "keep alive is disabled");
        appContext.getApplicationServices().getGuardMonitor().guardMonitorStopService(ctx);
      }

    }
    super.onCreate();
  }

  @Override
  public void onTerminate() {
    AppContext.logger().debug(this, "==== App onTerminate =====");
    app = null;
    super.onTerminate();
  }

  /**
   * Callers of other types only get an error logged and still receive the instance, which is null
   * before onCreate or after onTerminate.
   */
  public static App getInstance(Object caller) {
    if (!(caller instanceof IAppContext || caller instanceof ILogger || caller instanceof Service)) {
      AppContext.logger().error(App.class, "App.getInstance should not be called! Wire settings " +
        "through AppContext implementation.");
    }
    return app;
  }

  /**
   * EntryActivity is the fallback whenever the app or store is missing; ViewerActivity is chosen
   * only when the store says to dismiss the start screen.
   */
  private static Class<? extends Activity> getStartupActivity() {
    SharedStore sharedStore = AppContext.sharedStore();
    return (app == null || sharedStore == null || !sharedStore.isDismissStartScreen()) ?
      EntryActivity.class : ViewerActivity.class;
  }

  /**
   * The intent is built fresh on each call, and FLAG_ACTIVITY_NEW_TASK is required because the
   * start comes from a non-activity context.
   */
  protected static PendingIntent getRestartIntent() {
    Context context = App.getContext();

    Intent intent = new Intent(context, getStartupActivity());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    return PendingIntent.getActivity(context, REQUEST_ID_RESTART, intent, 0);
  }

  /**
   * delay is in milliseconds of elapsed realtime and the alarm wakes the device; for example, 5000
   * fires five seconds after the call, even through sleep.
   */
  public static void requestStartAlarm(int delay) {
    Log.i("App", "requestStartAlarm(" + delay + ")");
    AlarmManager am = (AlarmManager)App.getContext().getSystemService(Context.ALARM_SERVICE);
    AndroidAppContext.setExactAlarm(am,
      AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, getRestartIntent());
  }

  /**
   * The cancel only matches the set alarm when getStartupActivity returns the same class it
   * returned when the alarm was set.
   */
  public static void cancelStartAlarm() {
    Log.i("App", "cancelStartAlarm()");
    AlarmManager am = (AlarmManager)App.getContext().getSystemService(Context.ALARM_SERVICE);
    am.cancel(getRestartIntent());
  }

  /**
   * Marks a fast restart before scheduling; BootReceiver calls this with delay 0, so the alarm is
   * due at once.
   */
  public static void requestFastStart(Context ctx, int delay) {
    Log.i("App", "requestFastStart(" + delay + ")");
    AndroidAppContext.setFastRestart(ctx);
    requestStartAlarm(delay);
  }
}
