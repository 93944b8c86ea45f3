/*
 * Builds and holds the Android-side application context, a process-wide singleton that the rest of
 * the player reaches through getInstance or AppContext. initFromApp creates the notification
 * channels and then runs init, which in order opens the property stores, loads default environment
 * settings, picks a writable storage root, adds a file logger, loads configuration and storage,
 * collects player info, derives the video modes and starts services. One-shot restart flags live
 * in a separate multi-process preferences group, so one process or run can set them and another
 * can read and clear them. Screen services add an hourly upgrade checker, and the nested
 * ScreenOffPreventer receiver wakes the display when keepScreenOn is configured.
 */
package com.evbetia.player.app.conf;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.common.base.CaseFormat;
import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.log.AndroidLogger;
import com.evbetia.player.app.log.ComposedLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.services.ApplicationServices;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.services.PlayerApiService;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.UpgradeChecker;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.media.AndroidVideoPreprocessor;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.AndroidDebugUtil;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.NotificationUtil;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AndroidAppContext extends AppContextBase implements IAndroidAppContext {
    /**
     * Sentinel values for the "cacheLocation" setting: getCacheDirectory(String) maps EXTERNAL to
     * storageDirectory/cache and INTERNAL to the app files dir/cache, and treats any other value
     * as a path prefix.
     */
    public static final String CACHE_LOCATION_EXTERNAL = "_external_";
    public static final String CACHE_LOCATION_INTERNAL = "_internal_";

    /**
     * Channel ids registered once in initFromApp; the notification helpers choose WARN when their
     * warn flag is true and DEFAULT otherwise.
     */
    public static final String NOTIFY_CHANNEL_DEFAULT = "onsignage.nv.channel.default";
    public static final String NOTIFY_CHANNEL_WARN = "onsignage.nv.channel.warn";

    /**
     * API level checked by isSdk26Plus; from this level on, startService goes through
     * startForegroundService instead of Context.startService.
     */
    private static final int ANDROID_O_SDK_VERSION = 26;
    /**
     * Flag keys stored in the PREF_RUNTIME_GROUP preferences file, which is always opened with
     * MODE_MULTI_PROCESS so a flag committed in one process can be read in another.
     */
    private static final String PREF_FAST_RESTART = "novi.app.fastrestart";
    private static final String PREF_RUNTIME_GROUP = "novi.runtime";

    /**
     * Assigned only by initFromApp after a successful AppContext.setInstance and a completed init,
     * so getInstance returns null before that.
     */
    protected static IAndroidAppContext instance;
    Context context;
    /**
     * volatile because it is written by setPlayerActivity and read by getCurrentScreenView, which
     * copies it into a local so the null check and the use see the same activity.
     */
    volatile ViewerActivity currentPlayer;
    AndroidPropertyStore appPreferences;
    /**
     * Created lazily by initUpgradeService and recreated there if it was shut down; null until the
     * first start.
     */
    ScheduledExecutorService upgradeExecutorService;
    /**
     * Logs only to the Android log until init wraps it in a ComposedLogger that also writes to a
     * file under the storage directory.
     */
    private ILogger logger = new AndroidLogger();
    /**
     * Initial values that updateVideoTransitionMode replaces during init; non-main processes end
     * with the transition mode OFF.
     */
    VideoTransitionMode videoTransitionMode = VideoTransitionMode.PERFORMANCE;
    VideoTransitionMode videoPresentationMode = VideoTransitionMode.PERFORMANCE;
    ScreenOffPreventer screenOffPreventer;
    VideoLoopMode videoLoopMode = VideoLoopMode.REWIND;
    ApplicationServices appServices = new ApplicationServices();
    private int[] envSeed = new int[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * The media preprocessor is a processor list holding one Android video preprocessor, returned
     * as is by getMediaPreprocessor.
     */
    IMediaProcessor mediaPreprocessor =
            new IMediaProcessor.MediaProcessorList(new AndroidVideoPreprocessor());
    /**
     * Bound to the main looper, so runOnUIThread queues work on the UI thread whichever thread
     * calls it.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    AndroidPropertyStore userProfileProperties;

    public static IAndroidAppContext getInstance() {
        return instance;
    }

    /**
     * synchronized so two concurrent callers cannot both build and register a context; when
     * AppContext.setInstance refuses a second one, a warning with a stack trace is logged and the
     * existing instance is returned unchanged.
     */
    public synchronized static IAndroidAppContext initFromApp(Context context) {
        AndroidLogger.isViewTraceEnabled = context.getResources().getBoolean(R.bool.logHugeViewTraces);
        AndroidLogger.printTagToMessage = context.getResources().getBoolean(R.bool.logPrintTagToMessage);
        // The application context is stored instead of the caller's context so the reference does
        // not tie this singleton to one activity.
        Context appContext = context.getApplicationContext();
        AndroidAppContext appContextImpl = new AndroidAppContext();
        if (AppContext.setInstance(appContextImpl, false)) {
            // Channels are created before init so that any notification posted during init already
            // has a channel to go to.
            NotificationUtil.createNotificationChannel(context,
                    NOTIFY_CHANNEL_DEFAULT, "Signage",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationUtil.createNotificationChannel(context,
                    NOTIFY_CHANNEL_WARN, "Signage Warning",
                    NotificationManager.IMPORTANCE_HIGH);
            // instance is set only after init returns, so code that reads getInstance of this
            // class during init still sees the previous value.
            appContextImpl.init(appContext);
            instance = appContextImpl;
        } else {
            AppContext.logger().warn(appContextImpl.getClass(),
                    "already initialized, not supposed to be called here", new Exception("call stack trace:"));
        }
        return instance;
    }


    /**
     * Steps run in dependency order: the file logger needs storageDirectory and sharedStore,
     * isReportingEnabled runs after initConf, and the video modes are derived after initInfo has
     * supplied player info.
     */
    void init(Context context) {
        this.context = context;
        ActivityManager.RunningAppProcessInfo processInfo = getProcessInfo();
        String processName = (processInfo != null) ? processInfo.processName : "unknown";
        // The text after the last colon labels the process, e.g. "app:worker" gives label "worker"
        // and isMainProcess false, while "app" gives "Main" and true; if the process is not found,
        // "unknown" has no colon and counts as main.
        int colonIndex = processName.lastIndexOf(':');
        String processLabel = (colonIndex >= 0) ? processName.substring(colonIndex + 1) : "Main";
        isMainProcess = (colonIndex < 0);

        SharedPreferences runtimeStorePref = context.getSharedPreferences("player_runtime", 0);
        IPropertyStore runtimeStore = new AndroidPropertyStore(runtimeStorePref);

        SharedPreferences userStorePref = context.getSharedPreferences(".user.ini", 0);
        userProfileProperties = new AndroidPropertyStore(userStorePref);

        // Default preferences file of the package; getSharedStore reloads this store on each call
        // in non-main processes.
        appPreferences = new AndroidPropertyStore(context, getSharedPreferencesName(context));
        AndroidEnvConf appEnvConf = new AndroidEnvConf(
                this,
                appPreferences);
        sharedStore = new SharedStore(appEnvConf);
        serverUrl = null;
        appEnvConf.loadDefault(context);

        // Fallback chain for the root: external files dir, then internal files dir, then a private
        // dir named after DIRECTORY_DOWNLOADS, then the working directory; init throws only if
        // that last one is not writable.
        File fileRoot = context.getExternalFilesDir(null);
        if (fileRoot == null) {
            logWarning("No external directory, using default");
            fileRoot = context.getFilesDir();
            if (fileRoot == null){
                logError("No default directory, using downloads dir");
                fileRoot = context.getDir(Environment.DIRECTORY_DOWNLOADS, Context.MODE_WORLD_READABLE |
                        Context.MODE_WORLD_WRITEABLE);
                if (fileRoot == null) {
                    logWarning("no writeable directory in common locations, trying '.'");
                    fileRoot = new File(".");
                    if (! fileRoot.canWrite())
                        throw new RuntimeException("can't create writeable directory");
                }
            }
        }
        File storageDirectory = new File(fileRoot, "SignagePlayer");
        storageDirectory.mkdirs();
        // Non-main processes get a file logger tagged with the label converted from UpperCamel to
        // lower_underscore, e.g. "GuardMonitor" becomes "guard_monitor"; the main process passes
        // null.
        logger = new ComposedLogger(logger,
                createFileLogger(
                        storageDirectory,
                        sharedStore,
                        !isMainProcess,
                        isMainProcess ? null :
                                CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, processLabel)
                )
        );

        initConf(sharedStore, runtimeStore, appEnvConf);
        // Both URL getters are called only when reporting is enabled, and their return values are
        // discarded here.
        if (isReportingEnabled()) {
            getMonitorReportUrl();
            getMediaReportUrl();
        }
        try {
            // A failure to create the .nomedia marker is only logged, and init continues.
            File noMedia = new File(storageDirectory, ".nomedia");
            noMedia.createNewFile();
        } catch (Exception e) {
            logWarning("can't create .nomedia in storage");
        }
        initStorage(storageDirectory);
        AndroidPlayerInfo playerInfo = new AndroidPlayerInfo();
        playerInfo.init(this, context);
        initInfo(playerInfo, isMainProcess, processLabel);
        // Runs after initInfo because initVideoPresentationMode reads GL renderer and CPU count
        // from getPlayerInfo().
        updateVideoTransitionMode();
        initServices();
    }

    @Override
    public File getCacheDirectory() {
        String cacheLocationPref = sharedStore.getEnvConf().
                getString("cacheLocation",
                        CACHE_LOCATION_EXTERNAL);

        return getCacheDirectory(cacheLocationPref);
    }

    @Override
    public File getCacheDirectory(String cacheLocationPref) {
        String cacheSubdir = "cache";
        return CACHE_LOCATION_EXTERNAL.equals(cacheLocationPref)
                ? new File(storageDirectory, cacheSubdir) :
                CACHE_LOCATION_INTERNAL.equals(cacheLocationPref)
                        ? new File(context.getFilesDir(), cacheSubdir) :
                        new File(cacheLocationPref + File.separator + cacheSubdir);
    }

    public static String getSharedPreferencesName(Context context) {
        return  context.getPackageName() + "_preferences";
    }

    @Override
    public void updateVideoTransitionMode() {
        if (isMainProcess()) {
            initVideoPresentationMode();
            videoTransitionMode = null;
            String transitionSetting = null;
            try {
                transitionSetting = sharedStore.getEnvConf().
                        getString("videoTransitionsMode", null);
                if (StringUtils.isEmpty(transitionSetting))
                    transitionSetting = "AUTO";
                if (!transitionSetting.equals("AUTO")) {
                    videoTransitionMode = VideoTransitionMode.valueOf(transitionSetting);
                }
            } catch (Exception e) {
                logError("initTransitionMode: error parsing VideoTransitionMode from " +
                        transitionSetting);
            }
            if (videoTransitionMode == null) {
                videoTransitionMode = videoPresentationMode;
                logDebug("initTransitionMode: initialized to " + videoTransitionMode);
                // Writes back only when the setting was not "AUTO", which here means an
                // unparseable value is replaced by the derived mode.
                if (!"AUTO".equals(transitionSetting))
                    sharedStore.getEnvConf().getPreferences().
                            putString("videoTransitionsMode", videoTransitionMode.toString());
            } else {
                videoPresentationMode = videoTransitionMode;
                logDebug("initTransitionMode: using stored transition mode " + videoTransitionMode);
            }
            updateVideoLoopMode();
        } else {
            videoTransitionMode = VideoTransitionMode.OFF;
        }

    }

    /**
     * Hardware-based choice: an "unknown" GL renderer gives OFF; one CPU, or a specific device
     * model below API 19, gives HIGH_COMPATIBILITY; otherwise PERFORMANCE. Example: a known
     * renderer with getCpuCount() of 1 gives HIGH_COMPATIBILITY.
     */
    private void initVideoPresentationMode() {
        if (isMainProcess()) {
            IPlayerInfo playerInfo = getPlayerInfo();
            if (isMainProcess()) {
                if (! "unknown".equals(playerInfo.getGlInfo().getGlRenderer())) {
                    boolean forceHighCompatibilityDefault =
                            Build.MODEL.contains("MK808") && Build.VERSION.SDK_INT < 19; //KitKat
                    if (playerInfo.getCpuCount() <= 1 || forceHighCompatibilityDefault) {
                        logTrace("initVideoMode : single core, setting compatibility mode");
                        videoPresentationMode = VideoTransitionMode.HIGH_COMPATIBILITY;
                    } else {
                        logTrace("initVideoMode : pbuffer is suported, multicore, setting performance mode");
                        videoPresentationMode = VideoTransitionMode.PERFORMANCE;
                    }
                } else {
                    logTrace("initVideoMode : pbuffer is not supported, setting transitions off");
                    videoPresentationMode = VideoTransitionMode.OFF;
                }
            } else {
                videoPresentationMode = VideoTransitionMode.OFF;
            }
        }
    }

    @Override
    public VideoLoopMode getVideoLoopMode() {
        return videoLoopMode;
    }

    @Override
    public void updateVideoLoopMode() {
        videoLoopMode = null;
        String loopSetting = null;
        try {
            loopSetting = sharedStore.getEnvConf().
                    getString("videoLoopMode", null);
            if (StringUtils.isEmpty(loopSetting))
                loopSetting = "AUTO";
            if (!loopSetting.equals("AUTO")) {
                videoLoopMode = VideoLoopMode.valueOf(loopSetting);
            }
        } catch (Exception e) {
            logError("updateVideoLoopMode: error parsing VideoLoopMode from " +
                    loopSetting);
        }
        if (videoLoopMode == null) {
            videoLoopMode = ! OsUtil.isChromeOS() ?
                    VideoLoopMode.REWIND :
                    VideoLoopMode.RELOAD_COMPATIBLE;
            logDebug("updateVideoLoopMode: initialized to " + videoLoopMode);
            if (!"AUTO".equals(loopSetting))
                sharedStore.getEnvConf().getPreferences().
                        putString("videoLoopMode", videoLoopMode.toString());
        } else {
            logDebug("updateVideoLoopMode: using stored loop mode " + videoLoopMode);
        }
    }

    /**
     * Scans the running app processes for the current pid and returns the first match, or null
     * when the pid is not listed.
     */
    private ActivityManager.RunningAppProcessInfo getProcessInfo() {
        ActivityManager.RunningAppProcessInfo result;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int currentPID = android.os.Process.myPid();//pid of the current process
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = am.getRunningAppProcesses().iterator();
        for (;iterator.hasNext();) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            if (info.pid == currentPID) {
                result = info;
                return result;
            }
        }
        return null;
    }

    @Override
    public void setFastRestart() {
        setFastRestart(context);
    }

    /**
     * Static so it can be called with any Context before the singleton exists; commit writes
     * synchronously, so the flag is on disk before the method returns.
     */
    public static void setFastRestart(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(PREF_RUNTIME_GROUP, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        AppContext.logger().debug(AndroidAppContext.class, "setting fast restart for context " + ctx);
        if (AppContext.logger().isTrace(AndroidAppContext.class) )
            AppContext.logger().debug(AndroidAppContext.class,
                    "", new Exception("debug stack trace"));
        edit.putBoolean(PREF_FAST_RESTART, true);
        edit.commit();
    }

    @Override
    public boolean clearFastRestart() {
        SharedPreferences pref = context.getSharedPreferences(PREF_RUNTIME_GROUP, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        boolean value = pref.getBoolean(PREF_FAST_RESTART, false);
        if (value) {
            edit.remove(PREF_FAST_RESTART);
            edit.commit();
        }
        logDebug("clearFastRestart: value=" + value);
        return value;
    }

    private static final String PREF_UPGRADE_RESTART = "novi.app.upgraderestart";
    @Override
    public void setUpgradeRestart() {
        SharedPreferences pref = context.getSharedPreferences(PREF_RUNTIME_GROUP, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        AppContext.logger().debug(AndroidAppContext.class, "setting upgrade restart for context " + context);
        edit.putBoolean(PREF_UPGRADE_RESTART, true);
        edit.commit();
    }

    @Override
    public boolean isUpgradeRestart() {
        SharedPreferences pref = context.getSharedPreferences(PREF_RUNTIME_GROUP, Context.MODE_MULTI_PROCESS);
        return pref.getBoolean(PREF_UPGRADE_RESTART, false);
    }

    @Override
    public boolean clearUpgradeRestart() {
        SharedPreferences pref = context.getSharedPreferences(PREF_RUNTIME_GROUP, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        boolean value = pref.getBoolean(PREF_UPGRADE_RESTART, false);
        if (value) {
            edit.remove(PREF_UPGRADE_RESTART);
            edit.commit();
        }
        logDebug("clearUpgradeRestart: value=" + value);
        return value;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    /**
     * Looks up setExact by reflection; if the lookup or the invoke fails for any reason, it falls
     * back to AlarmManager.set with the same arguments.
     */
    public static void setExactAlarm(AlarmManager am, int type, long triggerAtMillis,
                                     PendingIntent operation) {
        try {
            Method m = am.getClass().getMethod("setExact",
                    new Class[] {int.class, long.class, PendingIntent.class});
            m.invoke(am, type, triggerAtMillis, operation);
        } catch (Exception e) {
            am.set(type, triggerAtMillis, operation);
        }
    }


    /**
     * Static variant that returns the built notification to the caller without posting it and
     * without auto-cancel.
     */
    public static Notification buildNotification(Context context, int icon,
                                                 String title, String message, boolean warn) {
        return NotificationUtil.createNotificationBuilder(
                context,
                ! warn ? NOTIFY_CHANNEL_DEFAULT : NOTIFY_CHANNEL_WARN,
                icon, title, message
        ).build();
    }

    @Override
    public void displayNotification(String tag, int id, int icon,
                                    String title, String message, boolean warn) {
        try {
            Notification.Builder builder =  NotificationUtil.createNotificationBuilder(
                    context,
                    ! warn ? NOTIFY_CHANNEL_DEFAULT : NOTIFY_CHANNEL_WARN,
                    icon, title, message
            ).setAutoCancel(true);
            Notification notification = builder.build();
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(tag, id, notification);
        } catch (Throwable t) {
            getLogger().error(this, "failed to display notification [" + title + "] " + message, t);
        }
    }

    @Override
    public IApplicationServices getApplicationServices() {
        return appServices;
    }

    public WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public int[] getEnvSeed() {
        return envSeed;
    }

    @Override
    public void keepScreenOn(boolean keep) {
        logger.debug(this, "keepScreenOn: " + keep);
        if (screenOffPreventer != null != keep) {
            if (keep) {
                screenOffPreventer = new ScreenOffPreventer();
                screenOffPreventer.enable(context);
            } else {
                screenOffPreventer.disable(context);
                screenOffPreventer = null;
            }
        }
    }

    @Override
    public boolean enableLogRecording(boolean value, boolean force) {
        boolean oldValue = sharedStore.isLogRecorderEnabled();
        if (oldValue != value || force) {
            sharedStore.getEnvConf().getPreferences().
                    putBoolean("recordLogsEnabled", value);
            if (value) {
                getApplicationServices().getLogRecorder().startRecord(context, "startlog");
            } else {
                getApplicationServices().getLogRecorder().stopRecord(context, true);
            }
        }
        return oldValue;
    }

    @Override
    public boolean enableRestartKeepAlive(boolean value, boolean force) {
        boolean oldValue = sharedStore.isRestartKeepAlive();
        if (oldValue != value || force) {
            sharedStore.getEnvConf().getPreferences().
                    putBoolean("restartKeepAlive", value);
            if (value) {
                getApplicationServices().getGuardMonitor().guardMonitorStartService(context);
            } else {
                getApplicationServices().getGuardMonitor().guardMonitorStopService(context);
            }
        }
        return oldValue;
    }

    @Override
    public boolean enableManageConsole(boolean value, boolean force) {
        boolean oldValue = sharedStore.isManageConsoleEnabled();
        if (oldValue != value || force) {
            sharedStore.getEnvConf().getPreferences().
                    putBoolean("manageConsoleEnable", value);
            if (value) {
                getApplicationServices().getManageConsole().start(context, true, true);
            } else {
                getApplicationServices().getManageConsole().stop(context, true);
            }
        }
        return oldValue;
    }

    @Override
    public VideoTransitionMode getVideoTransitionMode() {
        return videoTransitionMode;
    }

    @Override
    public VideoTransitionMode getVideoPresentationMode() {
        return videoPresentationMode;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getConfBin(int index) {
        return getContext().getResources().getStringArray(R.array.confBin)[index];
    }

    @Override
    public long getAvailableSpace(File dir) {
        StatFs stat = new StatFs(dir.getAbsolutePath());
        // The cast to long comes before the multiply so large volumes do not overflow int, e.g.
        // 4096 × 1,000,000 = 4,096,000,000, which exceeds the int range.
        long availableBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return availableBytes;
    }

    @Override
    public void printMemoryInfo(StringBuilder debugText) {
        AndroidDebugUtil.printMemoryInfo(debugText);
    }

    @Override
    public IPlayerApiServiceClient getPlayerApi() {
        return PlayerApiService.getRuntimeClient(context.getApplicationContext());
    }

    @Override
    public IMediaProcessor getMediaPreprocessor() {
        return mediaPreprocessor;
    }

    @Override
    public SharedStore getSharedStore() {
        if (! isMainProcess)
            appPreferences.reload();
        return super.getSharedStore();
    }

    @Override
    public void runOnUIThread(Runnable exec) {
        uiHandler.post(exec);
    }

    @Override
    public IPropertyStore getUserProfileProperties() {
        return userProfileProperties;
    }

    @Override
    public InputStream getResource(String path) throws IOException {
        return context.getAssets().open(path);

    }

    @Override
    public HdmiState getHdmiState() {
        return new AndroidHdmiStateProvider().getCurrentHdmiState();
    }

    /**
     * Returns null when no player activity is registered or it has no current screen.
     */
    protected IView getCurrentScreenView() {
        ViewerActivity currentPlayer = this.currentPlayer;
        if (currentPlayer != null) {
            ScreenPresenter screen = currentPlayer.getCurrentScreen();
            if (screen != null)
                return screen.getView();
        }
        return null;
    }

    @Override
    public void displaySystemMessage(IView displayView, final String message, final int color) {
        if (displayView == null)
            displayView = getCurrentScreenView();
        if (displayView != null) {
            displayView.post(new Runnable() {
                @Override
                public void run() {
                    IFormattedText text = Platform.INSTANCE.textFactory().create(message);
                    text.setTextColor(color,0, text.length());
                    Toast.makeText(getContext(),text,Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void setPlayerActivity(ViewerActivity activity) {
        currentPlayer = activity;
    }

    /**
     * "off" shuts down a running checker. "latest" always checks, and any other value skips the
     * checker when it equals the installed version. The checker is scheduled only outside market
     * installs, with root available and no live executor; it first runs after 1 minute and then
     * every 60 minutes.
     */
    private void initUpgradeService() {
        String upgradeVersion = sharedStore.getUpgradeVersion();
        if (! "off".equals(upgradeVersion)) {
            if (! "latest".equals(upgradeVersion)) {
                String currentVersion = AndroidUtil.getApplicationVersion(context);
                if (currentVersion.equals(upgradeVersion)) {
                    // no need to run
                    return;
                }
            }
            if (!AndroidUtil.isInstalledFromMarket(context)) {
                if (AndroidUtil.checkRootAvailable()) {
                    if (upgradeExecutorService == null || upgradeExecutorService.isShutdown()) {
                        Runnable upgradeChecker = new UpgradeChecker(context);
                        upgradeExecutorService = updateManager.createSingleThreadExecutor("upgrade-checker", Thread.MIN_PRIORITY);
                        upgradeExecutorService.scheduleWithFixedDelay(
                                upgradeChecker,
                                1,
                                60,
                                TimeUnit.MINUTES);
                    }
                }
            }
        } else {
            if (upgradeExecutorService != null && !upgradeExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(upgradeExecutorService, 0);
            }
        }
    }

    private void shutdownUpgradeService() {
        if (upgradeExecutorService != null && ! upgradeExecutorService.isShutdown())
            updateManager.shutdownExecutor(upgradeExecutorService, 0);
    }

    @Override
    public synchronized void initScreenServices() {
        super.initScreenServices();
        initUpgradeService();
    }

    @Override
    public synchronized void destroyScreenServices() {
        super.destroyScreenServices();
        shutdownUpgradeService();
    }

    /**
     * Receiver that, on ACTION_SCREEN_OFF with keepScreenOn configured, acquires a wake lock that
     * turns the screen back on. screenOnRequested blocks further wake-ups until ACTION_SCREEN_ON
     * arrives, which releases the lock and resets the flag.
     */
    public static class ScreenOffPreventer extends BroadcastReceiver {
        PowerManager.WakeLock wakeLock = null;
        boolean screenOnRequested = false;

        @Override
        @SuppressLint({"Wakelock"})
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppContext.logger().trace(this, "received ACTION_SCREEN_OFF");

                if (AppContext.getInstance().getSharedStore().keepScreenOn()) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Wakes only when no request is pending and PowerManager reports the screen
                    // off; otherwise it only traces why it skipped.
                    if (! screenOnRequested && ! pm.isScreenOn()) {
                        AppContext.logger().debug(this, "requesting screen on");
                        screenOnRequested = true;
                        // Any earlier lock is released before the field is replaced, so no held
                        // lock is left without a reference.
                        releaseLock();
                        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                        PowerManager.ON_AFTER_RELEASE,
                                "SignagePlayer");    //WakeLock tag
                        // Not reference-counted, so one release frees the lock however often it
                        // was acquired.
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire();

                        if (AppContext.getInstance().getSharedStore().isAutoStart()) {
                            AppContext.logger().debug(this, "requesting screen on completed, starting player");
                            // When auto start is configured, asks App for a fast start of the
                            // player after waking the screen.
                            App.requestFastStart(context, 10);
                        }
                    } else {
                        if (AppContext.logger().isTrace(this)) {
                            if (! pm.isScreenOn())
                                AppContext.logger().trace(this, "screen is off, skip wake up");
                            else
                                AppContext.logger().trace(this, "screen on already requested");
                        }
                    }
                } else {
                    if (AppContext.logger().isTrace(this))
                        AppContext.logger().trace(this, "ACTION_SCREEN_OFF: keepScreenOn is disabled by configuration");
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppContext.logger().trace(this, "received ACTION_SCREEN_ON");
                // The screen is on again, so the lock is dropped, and a pending request is marked
                // as completed.
                releaseLock();
                if (screenOnRequested) {
                    screenOnRequested = false;
                    AppContext.logger().debug(this, "screen on request completed");
                }
            }
        }

        /**
         * Does nothing when no lock exists; releases only a held lock and always clears the field.
         */
        protected void releaseLock() {
            if (wakeLock != null) {
                if (wakeLock.isHeld())
                    wakeLock.release();
                wakeLock = null;
            }
        }


        /**
         * Registers this receiver for screen on and off on the given context; disable must be
         * called with the same context.
         */
        public void enable(Context context) {
            releaseLock();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(this, filter);
        }

        /**
         * Releases the lock and unregisters; Android throws IllegalArgumentException if this
         * receiver is not registered on that context.
         */
        public void disable(Context context) {
            releaseLock();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.unregisterReceiver(this);
        }
    }

    /**
     * Reflective handle to Context.startForegroundService, looked up on the first API 26+ call and
     * reused afterwards.
     */
    static Method startForegroundService;

    public static boolean isSdk26Plus() {
        return Build.VERSION.SDK_INT >= ANDROID_O_SDK_VERSION;
    }

    /**
     * On API 26+ it invokes startForegroundService reflectively; a failed lookup logs and returns
     * without starting the service, and a failed invoke is only logged. Below API 26 it calls
     * Context.startService directly.
     */
    public static void startService(Context ctx, Intent serviceIntent) {
        if (isSdk26Plus()) {
            if (startForegroundService == null) {
                try {
                    Method startMethod = Context.class.getMethod("startForegroundService",
                            new Class<?>[] {Intent.class});
                    startForegroundService = startMethod;
                } catch (Exception ex) {
                    AppContext.logger().error(AndroidAppContext.class,
                            "no startForegroundService to start " + serviceIntent, ex);
                    return;
                }
            }
            try {
                startForegroundService.invoke(ctx, serviceIntent);
            } catch (Exception e) {
                AppContext.logger().error(AndroidAppContext.class,
                        "startForegroundService has failed for " + serviceIntent,
                        e);
            }
        } else
            ctx.startService(serviceIntent);
    }
}
