/*
 * Runs the full-screen player. On creation it builds a ScreenModel and a ScreenPresenter, and the
 * presenter's view becomes the content view; the lifecycle callbacks then start, pause, resume and
 * tear down that pair. Touches on the decor view, key-ups and unhandled touch events become slide
 * navigation, app or URL launches, a jump to the entry screen, or RFID and mouse events sent to
 * EventsHandler. A static reference to the last instance lets a new instance stop a predecessor
 * that has not terminated; the new instance then posts its own create, start and resume work to a
 * Handler queue in that order. Window and system-bar flags are reapplied by setupWindow, and a
 * delayed runnable re-hides the bars some seconds after the last touch.
 */
package com.evbetia.player.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.services.ViewerActivityGuardMonitorService;
import com.evbetia.player.app.services.ViewerActivityGuardRestarter;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.render.SurfaceRenderView;
import com.evbetia.player.ui.ScreenPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Main activity that runs the actual player screen.
 */
public class ViewerActivity extends YouTubeBaseActivity implements IPlayStateDispatcher, ScreenPresenter.IScreenControlHandler {

    /**
     * Put before the event name when an unconsumed touch-up is reported in RFID mode, giving
     * "MOUSE:UP".
     */
    public static final String MOUSE_PREFIX = "MOUSE:";
    /**
     * Put before keyboard-wedge input that is not sent as a remote event, e.g. "RFID:0042".
     */
    public static final String RFID_PREFIX = "RFID:";

    /**
     * Set at the end of onStartInternal and cleared by onStop; setupWindowHandler only reapplies
     * the window setup while it is true.
     */
    private boolean isStarted = false;
    /**
     * Elapsed-realtime milliseconds of the last ACTION_DOWN, used for the corner long press and to
     * postpone re-hiding the bars.
     */
    private long lastTouchTime = 0;
    /**
     * Elapsed-realtime milliseconds of the last move beyond the swipe threshold while
     * launch-on-swipe is on; a release within one second of it launches nothing.
     */
    private long lastSwipeTime = 0;
    private boolean isPaused = false;
    /**
     * Notified in registration order; the list keeps duplicates, so a listener added twice is
     * called twice.
     */
    private List<IPauseResumeListener> playStateListeners = new ArrayList<IPauseResumeListener>(0);

    private String keyboardInput = "";
    /**
     * Null between destroyScreen and the next createScreen, so the touch listener, statusUpdater
     * and onStartInternal test it before use.
     */
    private volatile ScreenPresenter screenPresenter;
    private ScreenModel screenModel;
    private ViewGroup screenView;
    /**
     * While true, a change in the view's size does not schedule a re-hide of the bars;
     * suspendAppBarHide sets it and resumeAppBarHide clears it.
     */
    boolean suppressAppBarHide = false;

    /**
     * True once onStop has finished a full teardown or onDestroy has run, so a later onStop or
     * onDestroy skips the teardown; onCreate and onStart set it back to false.
     */
    private boolean isTerminated = false;
    /**
     * Set when onCreate finds a running predecessor, so that onStart and onResume post their work
     * after the deferred create; onResume clears it.
     */
    private boolean asyncStart = false;
    /**
     * Bound to the looper of the thread that builds the activity, so the posted create, start and
     * resume steps run in the order they were posted.
     */
    private Handler asyncStartHandler = new Handler();
    /**
     * Shared by all instances; each onCreate stores itself here so the next instance can find and
     * stop it.
     */
    private static ViewerActivity lastViewer;

    /**
     * Read from the shared store in onCreateInternal before the first setupWindow, and decides
     * whether setupWindow and setupView hide the system bars.
     */
    private boolean isFullScreen = true;



    @Override
    public void addPauseResumeListener(IPauseResumeListener listener) {
        playStateListeners.add(listener);
    }

    @Override
    public void removePauseResumeListener(IPauseResumeListener listener) {
        playStateListeners.remove(listener);
    }

    /**
     * The flag is set before the listeners run, so a listener that calls isPaused already sees
     * true.
     */
    private void dispatchOnPause() {
        isPaused = true;
        for (IPauseResumeListener listener: playStateListeners) {
            listener.onPause();
        }
    }

    /**
     * The flag is cleared before notifying, so listeners see isPaused as false.
     */
    private void dispatchOnResume() {
        isPaused = false;
        for (IPauseResumeListener listener: playStateListeners) {
            listener.onResume();
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    ObjectLogger logger;

    /**
     * If an earlier instance is still running, its forced stop and then this instance's
     * onCreateInternal are posted as a single runnable, so the old screen and model are destroyed
     * before the new ones are built. Otherwise the build runs at once. lastViewer and isTerminated
     * are set before the posted work runs.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The logger is made before super.onCreate so the first log line already has it.
        logger = new ObjectLogger(AppContext.logger(), this);
        logger.info("ViewerActivity onCreate");
        super.onCreate(savedInstanceState);
        if (lastViewer != null && lastViewer != this && !lastViewer.isTerminated) {
            asyncStart = true;
            final ViewerActivity stoppingViewer = lastViewer;
            logger.info("A previous instance "+stoppingViewer.getId()+" is not terminated: terminating and starting asynchronously");
            Toast.makeText(this, "stopping previous player instance", Toast.LENGTH_LONG).show();
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Passing true keeps the old instance from calling super.onStop, because the
                    // framework is not stopping it.
                    stoppingViewer.onStop(true);
                    onCreateInternal(savedInstanceState);
                }
            });
        } else {
            onCreateInternal(savedInstanceState);
        }
        lastViewer = this;
        isTerminated = false;
        logger.debug(getId()+" finished onCreate (though the async part may be still running)");
    }

    boolean isLogDebug;

    /**
     * Reads settings, prepares the window, installs the decor-view touch listener and builds the
     * screen. It runs either directly from onCreate or from the runnable posted there.
     */
    protected void onCreateInternal(Bundle savedInstanceState) {
        logger.debug(getId()+" onCreateInternal");
        // Cached once; the debug logging in the rest of the class tests this field and not the
        // logger.
        isLogDebug = logger.isLogDebug();
        IAndroidAppContext appContext = getAppContext();
        // Must be created before createScreen, because createScreen calls destroyScreen, which
        // calls stopRestartGuard, and that dereferences this monitor.
        screenAliveMonitor = getAppContext().getApplicationServices().getGuardMonitor().createViewMonitor();
        if (getSharedStore().isLogRecorderEnabled()) {
            appContext.getApplicationServices().getLogRecorder().startRecord(this.getApplicationContext(), "play");
        }

        // getRequestedOrientation is overridden to map the stored setting, so this call applies
        // the configured orientation.
        setRequestedOrientation(getRequestedOrientation());
        restoreMonitorCancel();

        if (isLogDebug) {
            logger.debug(getId()+" onCreate,  action='" + getIntent().getAction() + "', pid=" + android.os.Process.myPid() + ", appInstance=" + getApplication());
        }

        // Saved so that onConfigurationChanged can tell a real orientation change from other
        // configuration changes.
        lastOrientation = getResources().getConfiguration().orientation;

        if (getSharedStore().isDebug()) {
            logger.info("==== Viewer is running in debug mode =====");

            // for debugging app performance problems (ANR etc):
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectCustomSlowCalls()
                    .penaltyLog()
                    .permitAll()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());

        } else {
            logger.info("==== Viewer is running in release mode =====");
        }

        // Only when this is true does onKeyDown use the '~' resize toggle.
        isEmulator = Build.PRODUCT.equals("sdk_x86");


        // do this before creating the screen model
        isFullScreen = getSharedStore().isFullScreen();
        setupWindow();
        // createScreen sizes the presenter and its layout parameters from this point, and the
        // layout listener keeps it updated.
        lastDisplaySize = getDisplaySize();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // There are 160 pixels per density unit, and that is divided by 2.54 cm per inch. Density
        // 1.0 gives 160 / 2.54 = 62.99, which truncates to 62. Density 2.0 gives 125.
        pixelPerCm = (int) (metrics.density * 160 / 2.54f);

        ViewGroup rootView = (ViewGroup)getWindow().getDecorView();
        // Every branch returns false, so the decor view's own touch handling still runs after this
        // listener.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // The corner is the square from the top-left where both raw coordinates are at
                // most two "cm". At density 1.0 that is 124 x 124 px. A touch is "out of corner"
                // if either coordinate is past that edge.
                int cornerSize = (int) ((float) pixelPerCm * 2);
                boolean launchOnTouch = getSharedStore().isLaunchOnTouch();
                boolean launchOnSwipe = getSharedStore().isLaunchOnSwipe();
                final int action = event.getActionMasked();
                final boolean touchOutOfCorner = event.getRawX() > cornerSize || event.getRawY() > cornerSize;
                // On a press, priority goes to stop-on-touch, then to an immediate launch (only
                // when swipe launching is off), and then to slide navigation. Navigation also
                // answers presses inside the corner.
                if (action == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = SystemClock.elapsedRealtime();
                    swipeLaunched = false;
                    swipeStartX = event.getX();
                    swipeStartY = event.getY();
                    boolean stopOnTouch  = getSharedStore().isStopOnTouch();
                    // Presses inside the corner are left out so the corner long press can still
                    // open the entry screen.
                    if (stopOnTouch && touchOutOfCorner) {
                        finish();
                    } else if (launchOnTouch && !launchOnSwipe && touchOutOfCorner) {
                        launchAppOrUrl(getSharedStore().getLaunchOnTouchAppPackage(), getSharedStore().getLaunchOnTouchAppExtra());
                    } else if (getAppContext().getSharedStore().isNavigateOnTouch()) {
                        if (screenPresenter != null && screenView != null) {
                            float x = event.getX();
                            // Uses thirds of the view width: on a 1080 px view, x up to 360 goes
                            // to the previous slide, x from 720 goes to the next, and the middle
                            // does nothing.
                            if (x <= screenView.getWidth() / 3) {
                                screenPresenter.switchToPrevSlide();
                            } else if (x >= screenView.getWidth() * 2 / 3) {
                                screenPresenter.switchToNextSlide();
                            }
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    boolean stopOnTouch  = getSharedStore().isStopOnTouch();
                    // a long press in the top-left corner opens the entry screen
                    if (!touchOutOfCorner && ((SystemClock.elapsedRealtime() - lastTouchTime) >= 3200 )) {
                        if (isLogDebug) {
                            logger.debug(getId() + ": starting entry task");
                        }
                        // CLEAR_TOP with NEW_TASK brings the entry activity forward. NO_HISTORY is
                        // added when the start screen should not stay in history, and this
                        // activity finishes right after.
                        Intent intent = new Intent(ViewerActivity.this, EntryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (getSharedStore().isDismissStartScreen()) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        }
                        intent.setAction("view.noautostart");
                        startActivity(intent);
                        finish();
                    } else if (stopOnTouch) {
                        if (isLogDebug) {
                            logger.debug(getId() + ": stop on touch");
                        }
                        finish();
                    } else if (launchOnTouch && launchOnSwipe && (SystemClock.elapsedRealtime() - lastSwipeTime >= 1000)) {
                        launchAppOrUrl(getSharedStore().getLaunchOnTouchAppPackage(), getSharedStore().getLaunchOnTouchAppExtra());
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float diffX = event.getX() - swipeStartX;
                    float diffY = event.getY() - swipeStartY;
                    // Squared lengths avoid a square root: a move of (12, 16) px gives 144 + 256 =
                    // 400, which is not below 20 * 20, so it counts as a swipe.
                    if ((diffX*diffX + diffY*diffY < swipeLengthThreshold * swipeLengthThreshold)) {
                        return false;
                    } else if (getSharedStore().isLaunchOnSwipe()) {
                        lastSwipeTime = SystemClock.elapsedRealtime();
                        // one launch a gesture; ACTION_DOWN clears the flag
                        if (!swipeLaunched) {
                            swipeLaunched = true;
                            launchAppOrUrl(getSharedStore().getLaunchOnSwipeAppPackage(), getSharedStore().getLaunchOnSwipeAppExtra());
                        }
                    }
                }
                return false;
            }
        });

        createScreen();
        logger.info(getId()+" CREATE complete");

        logger.debug(getId()+" finished onCreateInternal");
    }

    private float swipeStartX;
    private float swipeStartY;
    private boolean swipeLaunched;

    private void launchAppOrUrl(String appPackage, String appExtra) {
        if (appPackage.startsWith("http://") || appPackage.startsWith("https://")) {
            String url = screenModel.transformText(appPackage);
            if (!openUrl(url)) {
                logger.error("failed to open URL: "+ url);
            }
        } else {
            String extra = screenModel.transformText(appExtra);
            if (!openApp(appPackage, extra)) {
                logger.error("failed to start application with package name: "+ appPackage);
            }
        }
    }

    /**
     * Any exception from startActivity, such as there being no activity able to view the URI,
     * makes the result false.
     */
    private boolean openUrl(String url) {
        boolean result = true;
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception ex) {
            logger.warning("exception while opening url:", ex);
            result = false;
        }
        return result;
    }

    /**
     * Builds a text/plain ACTION_SEND from semicolon-separated key=value items: alias is prepended
     * as a PRINTER tag and each body value is appended. E.g. "alias=p1;body=Hi" or
     * "body=Hi;alias=p1" both give "<PRINTER alias='p1'>Hi". Other keys are only logged. A null
     * extra returns the intent unchanged.
     */
    private Intent handleQuickPrinterAppParams(Intent intent, String appExtra) {
        if (appExtra != null) {
            String[] params = appExtra.split(";");
            String key;
            String value;
            int index;
            String print = "";

            for (int i = 0; i < params.length; i++) {
                index = params[i].indexOf('=');
                key = params[i].substring(0, index);
                value = params[i].substring(index + 1);
                getAppContext().getLogger().info(this, "ViewerActivity handleQuickPrinterAppParams -  param: key - '" + key + "' , value - '" + value + "'");
                if (key.equals("alias")) {
                    print = "<PRINTER alias='" + value + "'>" + print;
                } else if (key.equals("body")) {
                    print = print + value;
                }

            }

            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, print);
            getAppContext().getLogger().info(this, "ViewerActivity openApp -  print: " + print);
        }
        return intent;
    }

    /**
     * Returns true only when the package has a launch intent and startActivity returns without
     * throwing; an unknown package yields false with no exception.
     */
    private boolean openApp(String appPackage, String appExtra) {
        boolean result = false;
        getAppContext().getLogger().info(this, "ViewerActivity openApp - start - packageName: " + appPackage + " , extra: " + appExtra);
        PackageManager manager = getPackageManager();
        try{
            Intent i = manager.getLaunchIntentForPackage(appPackage);
            if (i != null) {
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                if (!StringUtils.isBlank(appExtra)) {
                    // An extra that contains "printerapp" anywhere goes to the printer send
                    // format, not to plain extras.
                    if (StringUtils.contains(appExtra,"printerapp")) {
                        i = handleQuickPrinterAppParams(i, appExtra);
                    } else {

                        // Each item becomes an extra. key=value is split at the first '=' and
                        // added as a string; a bare key is added as boolean true. E.g.
                        // "kiosk;mode=a=b" gives kiosk=true and mode="a=b".
                        String[] params = appExtra.split(";");
                        String key;
                        String value;
                        int index;

                        for (int j = 0; j < params.length; j++) {
                            index = params[j].indexOf('=');
                            if (index == -1) {
                                String key1 = params[j];
                                i.putExtra(key1, true);
                            } else {
                                key = params[j].substring(0, index);
                                value = params[j].substring(index + 1);
                                i.putExtra(key, value);
                            }
                        }
                    }
                }
                startActivity(i);
                result = true;
            }
        } catch (Exception ex){
            logger.warning("exception while starting application:", ex);
        }
        return result;
    }

    /**
     * Removes any current presenter while keeping the model, builds the model if there is none,
     * then creates a new presenter with its view sized to lastDisplaySize. It then starts the
     * guards, the status ticks and the crash handler. It does not start playback; onStartInternal
     * or restartActivityScreen call start.
     */
    private void createScreen() {
        destroyScreen(false);
        IAndroidAppContext appContext = getAppContext();

        // screenModel may be non-null if the screen is recreated without destroying the model
        if (screenModel == null) {
            // Screen services are set up only when a new model is built; destroyScreen(true)
            // releases them together with the model.
            appContext.initScreenServices();
            String key = getScreenKey();

            // Either the configuration flag or the intent action makes the model start in
            // fast-restart mode; the two sources are only told apart in the debug log.
            boolean isConfFastRestart = appContext.clearFastRestart();
            boolean isActionFastRestart = isFastRestart(getIntent());

            if (isLogDebug) {
                if (isConfFastRestart || isActionFastRestart) {
                    if (isConfFastRestart) {
                        logger.debug("fast restart requested by configuration");
                    }
                    if (isActionFastRestart) {
                        logger.debug("fast restart requested by action");
                    }
                } else {
                    logger.debug("fast restart requested: false");
                }
            }

            final IPropertyStore preferences = appContext.getEnvConf().getPreferences();
            // The configuration listener below writes this key just before it restarts the
            // process, so finding it means this start follows such a restart. It is set to null so
            // the toast shows once.
            if (appContext.getEnvConf().getPreferences().get("__restartedConf") != null) {
                String conf = preferences.getString("__restartedConf");
                preferences.putString("__restartedConf", null);
                logger.debug("Configuration '"+conf+"' has been applied");
                Toast.makeText(getApplicationContext(), "Configuration '"+conf+"' has been applied", Toast.LENGTH_LONG).show();
                if (guardRestarter != null) {
                    guardRestarter.run();
                }
            }

            screenModel = new ScreenModel(appContext, key, isActionFastRestart || isConfFastRestart);
            // Runs its restart on the UI thread through the decor view. It stores the new
            // configuration's label (an empty string when the label is null) for the next start,
            // then kills and restarts the process.
            screenModel.setConfUpdateListener(new ScreenModel.IPlayerConfListener() {
                @Override
                public boolean onUpdate(final PlayerConfVO conf) {
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (appContext.getSharedStore().isNotifyOn()) {
                                Toast.makeText(getApplicationContext(), "Restarting to apply configuration", Toast.LENGTH_LONG).show();
                            }
                            String label = conf.getConfInfo().getLabel();
                            preferences.putString("__restartedConf", label != null ? label : "");

                            // A running guard restarter performs the kill and restart; otherwise
                            // the static helper does it with this activity and the app context.
                            if (guardRestarter != null) {
                                guardRestarter.killAndRestartActivityProcess(true);
                            } else {
                                ViewerActivityGuardRestarter.killAndRestartActivityProcess(ViewerActivity.this, appContext, true);
                            }

                        }
                    });
                    return true;
                }
            });
        } else {
            // Matches the deactivateUpdate that destroyScreen(false) performs when the model is
            // kept.
            screenModel.activateUpdate();
        }

        // do this before creating the view (the view requires the given size)
        screenPresenter = new ScreenPresenter(appContext);
        // destroyScreen clears this again, so the app context points at an activity only while it
        // has a presenter.
        appContext.setPlayerActivity(this);
        screenPresenter.setSize(lastDisplaySize.x, lastDisplaySize.y);
        screenPresenter.setControlHandler(this);

        // The presenter builds its view with the decor view as container; the resulting ViewGroup
        // is taken back from the bridge.
        ContainerViewBridge decorView = new ContainerViewBridge((ViewGroup)getWindow().getDecorView());
        screenPresenter.createView(decorView, screenModel);
        screenView = ((ContainerViewBridge)screenPresenter.getView()).getViewGroup();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(lastDisplaySize.x, lastDisplaySize.y);

        screenView.setLayoutParams(layoutParams);
        screenView.setClipChildren(false);

        screenView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the laid-out size differs from the last known size, the size is updated and
                // lastAttributes is cleared. Unless hiding is suspended, the bars are re-hidden
                // after AUTOHIDE_DELAY.
                if (lastDisplaySize.x != right - left || lastDisplaySize.y != bottom - top) {
                    lastDisplaySize.x = right - left;
                    lastDisplaySize.y = bottom - top;
                    lastAttributes = null;
                    if (!suppressAppBarHide) {
                        setupWindowDelayed();
                    }
                }
            }
        });


        setContentView(screenView);

        // Must come after screenPresenter and screenView are set, because the restarter takes the
        // presenter and the keep-alive monitor watches the view.
        runRestartGuard();

        appContext.getPlayerStatus().updateLastPlayingTime();
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.started);

        screenPresenter.getView().post(new Runnable() {
            @Override
            public void run() {
                // Installed from a posted runnable, so it is set after the new view's first
                // message has run. It logs and reports the error, requests a fast start and kills
                // the process. Each step has its own try, so a failed report or request still
                // reaches the kill.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable error) {
                        try {
                            Log.wtf(getClass().getName(), "uncaught global exception", error);
                            System.out.println("killing process due to uncaught exception");
                            AppContext.getInstance().reportUnexpectedError(null, "uncaught global exception", error);
                        } catch (Throwable th) {}
                        try {
                            App.requestFastStart(getApplicationContext(), 2000);
                        } catch (Throwable th) {
                            System.out.println("request restart failed");
                        }

                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                });
            }
        });
        screenPresenter.setViewScreenColor(decorView);
        // The runtime debug overlay is an 800 x 720 surface view added on top of the screen view.
        // RtDebug sends its output there until destroyScreen clears the handler.
        if (getSharedStore().isRuntimeDebugEnabled()) {
            rtDebugRenderer = new RtDebugRenderer(appContext);
            rtDebugView = new SurfaceRenderView(getApplicationContext(), rtDebugRenderer);
            rtDebugView.setBackgroundColor(0x88888888);
            rtDebugView.setLayoutParams(new ViewGroup.LayoutParams(800, 720));
            screenView.addView(rtDebugView);
            RtDebug.setHandler(rtDebugRenderer);
        }

        // Starts the status ticks; statusUpdater reposts itself from then on.
        screenView.post(statusUpdater);
    }

    /**
     * In offline embed mode the stored key is replaced by a fixed offline key; the offline
     * playlist directory is only logged. In every other case the stored key is returned.
     */
    private String getScreenKey() {
        IAndroidAppContext appContext = getAppContext();
        String key = appContext.getSharedStore().getScreenKey();

        if (appContext.getSharedStore().isWorkingOffline() && appContext.getSharedStore().isEmbedModeEnabled()) {
            String playlistDir = appContext.getSharedStore().getOfflinePlaylistDir();
            if (isLogDebug) {
                logger.debug("offlinePlaylistDir=" + playlistDir);
            }
            String key2 = "offline-player-key";
            if (StringUtils.isNotBlank(key2)) {
                key = key2;
            }
        }
        return key;
    }

    public ScreenPresenter getCurrentScreen() {
        return screenPresenter;
    }

    /**
     * Always marks playback stopped and stops the guards; the presenter steps run only when a
     * presenter exists. With destroyModel the model and screen services are ended. Without it the
     * model stays and only stops updating, so createScreen can reuse it. A "stop" recording starts
     * only if a presenter was there.
     */
    public void destroyScreen(boolean destroyModel) {
        IAndroidAppContext appContext = getAppContext();
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);
        logger.info("destroyScreen (destroyModel="+destroyModel+")");
        // Guards are stopped first, because the restarter was built with the presenter that is
        // about to be destroyed.
        stopRestartGuard();
        boolean hadPresenter = screenPresenter != null;
        if (screenPresenter != null) {
            if (isLogDebug) {
                logger.debug("destroyScreen destroying screen presenter");
            }
            screenPresenter.setControlHandler(null);
            screenPresenter.destroy();
            if (screenView.getParent() != null) {
                // should not happen
                logger.warn("screenPresenter.destroy did not remove view from parent");
                ((ViewGroup)screenView.getParent()).removeView(screenView);
            }

            screenView = null;
            appContext.setPlayerActivity(null);
            screenPresenter = null;
        }
        if (rtDebugView != null) {
            rtDebugView = null;
            rtDebugRenderer = null;
            RtDebug.setHandler(null);
        }
        if (destroyModel) {
            if (isLogDebug) {
                logger.debug("destroyScreen destroying model");
            }
            if (screenModel != null) {
                screenModel.terminate();
                screenModel = null;
            }
            if (isLogDebug) {
                logger.debug("destroyScreen destroying services");
            }
            appContext.destroyScreenServices();
        } else {
            if (screenModel != null) {
                if (isLogDebug) {
                    logger.debug("destroyScreen deactivating model updates");
                }
                screenModel.deactivateUpdate();
            }
        }

        if (hadPresenter && getSharedStore().isLogRecorderEnabled()) {
            appContext.getApplicationServices().getLogRecorder().startRecord(this.getApplicationContext(), "stop");
        }
    }

    int lastOrientation;

    /**
     * The screen is rebuilt only in sensor orientation and only when the orientation value differs
     * from the saved one. The model is kept, so the rebuilt presenter uses the same model.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.debug("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != (getResources().getConfiguration().orientation)
                && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            lastOrientation = getResources().getConfiguration().orientation;
            logger.debug("onConfigurationChanged: screen orientation was changed, restarting playback");
            restartActivityScreen();
        }
    }

    /**
     * Keeps the model, builds a new presenter and view, and starts it at once, because
     * createScreen itself does not start playback.
     */
    protected void restartActivityScreen() {
        logger.info("restartActivityScreen");
        destroyScreen(false);
        createScreen();
        screenPresenter.start();
    }

    WindowManager.LayoutParams lastAttributes;

    RtDebugRenderer rtDebugRenderer;
    SurfaceRenderView rtDebugView;

    boolean isEmulator = false;
    int emulatorTestWidth = 720;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // On the emulator, '~' switches the screen view between 1280 x 720 and 1280 x 672.
        // emulatorTestWidth holds the current state as 720 or 400. Every other key goes to super.
        if (isEmulator && event.getUnicodeChar() == '~') {
            FrameLayout.LayoutParams layoutParams;
            if (emulatorTestWidth > 719) {
                layoutParams = new FrameLayout.LayoutParams(1280, 672);
                emulatorTestWidth = 400;
            } else {
                layoutParams = new FrameLayout.LayoutParams(1280, 720);
                emulatorTestWidth = 720;
            }
            screenView.setLayoutParams(layoutParams);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Ctrl+Alt+D writes a debug info zip that includes the screen view; with Ctrl+Alt held,
        // keys are never treated as RFID input.
        if (event.isCtrlPressed() && event.isAltPressed()) {
            if (Character.toLowerCase(event.getDisplayLabel()) == 'd') {
                SettingsActivity.createDebugInfoZip(this, screenView);
            }
        } else if(AppContext.getInstance().getSharedStore().isUseRfIdReader()) {
            // Only the up action of the listed key codes is taken as reader input; all other keys
            // pass straight to super.
            if (1 == event.getAction() && (
                    (event.getKeyCode() >= 7 && event.getKeyCode() <= 16)
                  || (event.getKeyCode() >= 29 && event.getKeyCode() <= 54)
                  || (event.getKeyCode() >= 68 && event.getKeyCode() <= 77)
                  || event.getKeyCode() == 17
                  || event.getKeyCode() == 18
                  || event.getKeyCode() == 55
                  || event.getKeyCode() == 56
                  || event.getKeyCode() == 62
                  || event.getKeyCode() == 81
                  || event.getKeyCode() == 66
                  || event.getKeyCode() == 67
                    )) {
                // The last two listed codes end an input; every other listed code appends its
                // display label, or for a key other than a letter or digit the character it types
                // with its shift state (Shift+; gives ':'). After a send the buffer becomes null and
                // restarts on the next character. It starts as "", so a terminator pressed first
                // sends an empty input.
                if (event.getKeyCode() == 66 || event.getKeyCode() == 67) {
                    if (keyboardInput != null) {
                        boolean isRemoteEventsEnabled = AppContext.getInstance().getSharedStore().isPrefUseRemoteEventsIntegration();
                        logger.info("keyboard input: " + keyboardInput);
                        String remoteEventPrefix = AppContext.getInstance().getSharedStore().getPrefIotRemoteEventPrefix();

                        // A remote event is sent when the integration is on, a prefix is set, and
                        // the input starts with the prefix or the prefix contains "ALL". E.g. with
                        // prefix "IOT", input "IOT42" is sent unchanged, while "42" becomes
                        // "RFID:42".
                        boolean isSendRemoteEvent = isRemoteEventsEnabled && StringUtils.isNotEmpty(remoteEventPrefix) && (StringUtils.startsWith(keyboardInput, remoteEventPrefix) || StringUtils.contains(remoteEventPrefix, "ALL"));
                        logger.debug("Remote event - isSendRemoteEvent: " + isSendRemoteEvent);
                        if (isSendRemoteEvent) {
                            EventsHandler.getInstance().onRemoteEvent(Arrays.asList(keyboardInput));
                        } else {
                            EventsHandler.getInstance().onEvent(Arrays.asList(RFID_PREFIX + keyboardInput));
                        }
                        keyboardInput = null;
                    }
                } else {
                    if (keyboardInput == null) {
                        keyboardInput = "";
                    }
                    char label = event.getDisplayLabel();
                    keyboardInput += Character.isLetterOrDigit(label) ? label : (char) event.getUnicodeChar();
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed. In RFID mode each
        // such up action sends one MOUSE:UP event.
        if(AppContext.getInstance().getSharedStore().isUseRfIdReader()) {
            if (1 == event.getAction()) {
                EventsHandler.getInstance().onEvent(Arrays.asList(MOUSE_PREFIX + "UP"));
                logger.info("mouse input: up");
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reapplies the pixel format and window flags once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setupWindow();
        super.onAttachedToWindow();
    }

    private ViewerActivityGuardRestarter guardRestarter;
    private ViewerActivityGuardMonitorService.IViewMonitor screenAliveMonitor;

    /**
     * Replaces any existing guard. Scheduled restarts are only set up when enabled in the store,
     * and keep-alive monitoring only when enabled and a screen view exists.
     */
    private void runRestartGuard() {
        stopRestartGuard();
        IAppContext appContext = AppContext.getInstance();
        if (appContext.getSharedStore().isRestartScheduleEnabled()) {
            guardRestarter = new ViewerActivityGuardRestarter(screenPresenter, this);
            guardRestarter.start();
        } else {
            getAppContext().getLogger().info(this, "restart schedule is disabled");
        }
        if (getAppContext().getSharedStore().isRestartKeepAlive() && screenView != null) {
            screenAliveMonitor.start(screenView);
        }
    }

    /**
     * Stops the keep-alive monitor on every call, and cancels and drops the scheduled restarter
     * only when one is present.
     */
    private void stopRestartGuard() {
        screenAliveMonitor.stop();
        if (guardRestarter != null) {
            getAppContext().getLogger().info(this, "removing restart schedule");
            guardRestarter.cancel();
            guardRestarter = null;
        }
    }

    /**
     * With asyncStart set, the start work is posted after the pending create, so the presenter
     * exists before it is started.
     */
    @Override
    protected void onStart() {
        logger.info("ViewerActivity onStart");
        super.onStart();
        if (asyncStart) {
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStartInternal();
                }
            });
        } else {
            onStartInternal();
        }
        isTerminated = false;
        logger.debug(getId()+" finished onStart (though the async part may be still running)");
    }

    /**
     * Cancels the restore monitor, rebuilds the screen when onStop removed it, and starts the
     * presenter only if it is not already running.
     */
    protected void onStartInternal() {
        logger.debug(getId()+" onStartInternal");
        restoreMonitorCancel();

        // onStop destroys the screen, so returning to the activity after a stop rebuilds it here.
        if (screenPresenter == null) {
            createScreen();
        }
        if (isLogDebug) {
            if (screenPresenter != null) {
                IAppContext appContext = getAppContext();
                logger.debug(getId() + " onStart " + appContext.getScreenPlaylistUrl(screenModel.getKey()) + " autoStart=" + appContext.getSharedStore().isAutoStart() + " updateInterval=" + appContext.getScreenUpdateInterval());
            } else {
                logger.error(getId()+": no screen created");
            }
        }
        isStarted = true;
        setupWindow();
        if (screenPresenter != null && !screenPresenter.isStarted()) {
            if (isLogDebug) {
                logger.debug(getId()+" starting presenter");
            }
            screenPresenter.start();
        }

        logger.debug(getId()+" finished onStartInternal");
    }

    @Override
    protected void onStop() {
        onStop(false);
    }

    /**
     * manual is true when a newer instance forces the stop, and super.onStop is then skipped. With
     * keep-screen-on set and the screen off, only the presenter is removed and isTerminated stays
     * false, so the model survives and the next onStart rebuilds the view. Otherwise the model and
     * services are destroyed, the restore monitor starts, and the instance is marked terminated.
     */
    protected void onStop(boolean manual) {
        logger.info("ViewerActivity onStop");
        if (isTerminated) {
            logger.debug(getId()+" is already terminated: exiting onStop");
            if (!manual) {
                super.onStop();
            }
            return;
        }
        IAppContext appContext = getAppContext();
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);
        if (isLogDebug) {
            logger.debug(getId() + " onStop");
        }
        // The screen-off check is skipped for manual stops, so a predecessor stopped by a new
        // instance always loses its model.
        if (!manual && appContext.getSharedStore().keepScreenOn()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn()) {
                if (isLogDebug) {
                    logger.debug("screen is off and keep screen on is set, skipping stop");
                }
                destroyScreen(false);
                isStarted = false;
                if (!manual) {
                    super.onStop();
                }
                return;
            }
        }

        // Full teardown: the presenter, the model and the screen services.
        destroyScreen(true);

        if (!manual) {
            super.onStop();
        }

        isStarted = false;
        restoreMonitorStart();
        if (isLogDebug) {
            logger.debug(getId() + " finished onStop");
        }
        // Set last, so an onStop or onDestroy that comes later returns early without a second
        // teardown.
        isTerminated = true;
    }


    /**
     * Clearing asyncStart here means create, start and resume are each posted only once, in that
     * order, and later lifecycle calls run directly.
     */
    @Override
    protected void onResume() {
        if (isLogDebug) {
            logger.debug(getId()+" onResume");
        }

        super.onResume();
        if (asyncStart) {
            asyncStart = false;
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchOnResume();
                }
            });
        } else {
            dispatchOnResume();
        }


        if (isLogDebug) {
            logger.debug(getId() + " finished onResume (though the async part may be still running)");
        }
    }

    /**
     * Listeners are told about the pause before super.onPause runs.
     */
    @Override
    protected void onPause() {
        if (isLogDebug) {
            if (isLogDebug) {
                logger.debug(getId() + " onPause");
            }
            logger.trace(Log.getStackTraceString(new Exception("onPause stack trace")));
        }
        dispatchOnPause();
        super.onPause();
        if (isLogDebug) {
            logger.debug(getId()+" finished onPause");
        }
    }

    /**
     * The screen is destroyed here only if onStop has not already terminated the instance; the
     * keep-screen-on path of onStop leaves it to this method.
     */
    @Override
    protected void onDestroy() {
        if (isLogDebug) {
            logger.debug(getId() + " onDestroy");
        }
        if (!isTerminated) {
            getAppContext().getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);
            destroyScreen(true);
        } else {
            if (isLogDebug) {
                logger.debug(getId() + " is already terminated: onDestroy won't destroy screen");
            }
        }
        super.onDestroy();
        if (isLogDebug) {
            logger.debug(getId() + " finished onDestroy");
        }
        isTerminated = true;
    }

    /**
     * Always returns the shared singleton, so every instance works with the same player status and
     * stores.
     */
    public IAndroidAppContext getAppContext() {
        return AndroidAppContext.getInstance();
    }

    /**
     * Maps the stored value "Sensor", "Landscape" or "Portrait". Any other value, null included,
     * gives sensor orientation.
     */
    @Override
    public int getRequestedOrientation() {
        int result = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        String orientation = getAppContext().getSharedStore().getRequestedOrientation();
        if ("Sensor".equals(orientation)) {
            result = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if ("Landscape".equals(orientation)) {
            result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ("Portrait".equals(orientation)) {
            result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return result;
    }

    /**
     * Replaced in onCreateInternal from the display density.
     */
    int pixelPerCm = 65;

    int swipeToClickThreshold = 1000;

    /**
     * Minimum move, in pixels from the down point, before a move counts as a swipe.
     */
    int swipeLengthThreshold = 20;

    /**
     * Milliseconds, compared with elapsedRealtime and used as the postDelayed delay.
     */
    static final int AUTOHIDE_DELAY = 3000;

    /**
     * Set on a start intent by setFastRestart; createScreen checks it through isFastRestart.
     */
    public static final String ACTION_FAST_RESTART = "novi.viewer.ACTION_FAST_RESTART";

    private static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 4096;

    /**
     * Refreshes the last playing time every 30 000 ms while the presenter is started. It stops
     * rescheduling once the presenter is gone or stopped, and createScreen posts it again.
     */
    Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            if (screenPresenter != null && screenPresenter.isStarted() && screenPresenter.getView() != null) {
                getAppContext().getPlayerStatus().updateLastPlayingTime();
                screenPresenter.getView().postDelayed(this, 30 * 1000);
            }
        }
    };



    /**
     * Re-hides the bars only after 3000 ms with no new press. A press 1 s before it fires makes it
     * post again, giving a full 3000 ms more, and it does nothing once the activity is stopped.
     */
    Runnable setupWindowHandler = new Runnable() {
        @Override
        public void run() {
            if (isStarted) {
                if ((SystemClock.elapsedRealtime() - lastTouchTime) > AUTOHIDE_DELAY) {
                    setupWindow();
                } else {
                    setupWindowDelayed();
                }
            }
        }
    };

    Point lastDisplaySize = new Point(0, 0);

    /**
     * Removing first keeps at most one pending runnable, so repeated size changes push the re-hide
     * back and do not stack.
     */
    private void setupWindowDelayed() {
        if (isLogDebug) {
            logger.debug("setupWindowDelayed");
        }
        lastAttributes = getWindow().getAttributes();
        getWindow().getDecorView().removeCallbacks(setupWindowHandler);
        getWindow().getDecorView().postDelayed(setupWindowHandler, AUTOHIDE_DELAY);
    }

    /**
     * Cancels a pending re-hide and blocks new ones until resumeAppBarHide runs.
     */
    @Override
    public void suspendAppBarHide() {
        getWindow().getDecorView().removeCallbacks(setupWindowHandler);
        suppressAppBarHide = true;
    }

    @Override
    public void resumeAppBarHide() {
        suppressAppBarHide = false;
        setupWindow();
    }

    /**
     * Keeps setupWindow from running again while it is already running.
     */
    private boolean inSetupWindow = false;

    /**
     * Sets full brightness, a dim amount of 1 and keep-screen-on. FLAG_FULLSCREEN is set through
     * the attributes even when isFullScreen is false. The layout flags are added only in
     * full-screen mode, then setupView sets the system UI visibility.
     */
    private void setupWindow() {
        if (!inSetupWindow) {
            inSetupWindow = true;
            // This snippet hides the system bars.
            Window window = getWindow();
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.screenBrightness = 1;
            attrs.dimAmount = 1;
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);

            window.setFormat(PixelFormat.RGBA_8888);

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (isFullScreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                window.addFlags(SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            setupView();

            inSetupWindow = false;
        }
    }

    /**
     * Size of the default display in pixels, read through the window's manager.
     */
    private Point getDisplaySize() {
        Point sz = new Point();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        display.getSize(sz);
        return sz;
    }

    /**
     * Gives 0 before KitKat, so older releases hide the bars without the sticky flag.
     */
    private int getSystemUiFlagImmersiveSticky() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
    }

    private void setupView() {
        // This snippet hides the system bars.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        // Dim the system bars; in full screen mode also hide them (immersive sticky where supported).
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if (isFullScreen) {
            flags |= getSystemUiFlagImmersiveSticky() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        view.setSystemUiVisibility(flags);

        // Lets child views draw outside the decor view's bounds.
        view.setClipChildren(false);
    }

    /**
     * Only cancels when start-on-inactivity is enabled; restoreMonitorStart, called from onStop,
     * has no such check.
     */
    private void restoreMonitorCancel() {
        if (getSharedStore().isStartOnInactivity()) {
            getAppContext().getApplicationServices().getViewerRestore().restoreMonitorCancel(this);
        }
    }

    private void restoreMonitorStart() {
        getAppContext().getApplicationServices().getViewerRestore().restoreMonitorStart(this.getApplicationContext());
    }

    protected SharedStore getSharedStore() {
        return AppContext.getInstance().getSharedStore();
    }

    /**
     * The intent must not be null; any action other than ACTION_FAST_RESTART, null included, gives
     * false.
     */
    public static boolean isFastRestart(Intent intent) {
        return ACTION_FAST_RESTART.equals(intent.getAction());
    }

    public static void setFastRestart(Intent intent) {
        intent.setAction(ACTION_FAST_RESTART);
    }

    /**
     * Class simple name plus identity hash, e.g. "ViewerActivity#12345678", to tell the instances
     * apart in logs.
     */
    public String getId() {
        return getClass().getSimpleName() +"#"+ System.identityHashCode(this);
    }
}
