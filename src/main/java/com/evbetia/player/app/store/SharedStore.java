/*
 * Gathers the player's settings behind one typed object: getters read a named key through the
 * environment config with a built-in default, and setters write the same keys into the preference
 * store that the config exposes. Many getters do more than read, clamping values to a floor or
 * range, converting seconds or minutes to milliseconds, trimming strings, or checking an address
 * before falling back to the defaults store. Two derived values, the connectivity timespan and the
 * clock reference time, are cached on the instance and rebuilt only when their source string
 * changes. Transitions for touch and other external events come from keyed override groups, with a
 * built-in touch default behind them.
 */
package com.evbetia.player.app.store;

import com.google.common.net.InetAddresses;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.store.models.ServerSettingModel;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.util.DailyInterval;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.util.OsUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A setter and its getter do not always meet in one store: setters write to appPreferences, while
 * most getters read through envConf, which may consult other sources first. getScreenKey, for
 * example, prefers a value from getConfString over the stored preference.
 */
public class SharedStore {

    public static final String PREF_USE_RF_ID_READER = "useRfIdReader";

    /**
     * isTouchEvent tests only this prefix, so any event type starting with it counts as touch,
     * including those starting with TOUCH_EVENT_PREFIX.
     */
    public static final String MOUSE_EVENT_PREFIX = "MOUSE:";
    public static final String PREF_AUTO_CLEAN_CACHE = "autoCleanCache";

    public static final String PREF_BACKEND_APP_SERVER = "signage.backend.app";
    public static final String PREF_BACKEND_APP_SERVER_SSL = "signage.backend.app.ssl";
    public static final String PREF_QUEUE_SERVER = "signage.queue.server";
    public static final String PREF_BACKEND_REPORT_SERVER = "signage.backend.report";
    public static final String PREF_BACKEND_MONITOR_SERVER = "signage.backend.monitor";
    public static final String PREF_BACKEND_BUGREPORT_SERVER = "signage.backend.bugreport";
    public static final String PREF_STATIC_MEDIA_SERVER = "static.media.server";
    public static final String PREF_STATIC_MEDIA_SERVER_SSL = "static.media.server.ssl";
    public static final String PREF_BACKEND_ANALYTICS_SERVER = "signage.backend.analytics";

    public static final String PREF_STATIC_UPGRADE_SERVER = "static.upgrade.server";
    public static final String PREF_STATIC_UPGRADE_VERSIONS_FILE = "static.upgrade.versionsFile";
    public static final String PREF_UPGRADE_VERSION = "upgradeVersion";

    public static final String PREF_CAMERA_VENDOR = "cameraVendor";
    public static final String PREF_CONNECTIVITY_TIMESPAN = "connectivityTimespan";

    public static final String PREF_CONTENT_PARAMS_NAME = "contentParamsName";
    public static final String PREF_CONTENT_PARAMS_KEY = "contentParamsKey";
    public static final String PREF_CONTENT_PARAMS_VISIBLE = "contentParamsVisible";
    public static final String PREF_MIN_FREE_CACHE = "minFreeCache";
    public static final String PREF_MAX_FREE_CACHE = "maxFreeCache";
    public static final String PREF_MAX_FILE_AGE = "maxFileAge";
    public static final String PREF_CONTROL_TV = "controlTv";
    public static final String PREF_CONTROL_TV_IP = "controlTvIp";
    public static final String PREF_CONTROL_TV_VENDOR = "controlTvVendor";
    public static final String PREF_CONTROL_TV_CHECK_FREQUENCY = "controlTvCheckFrequency";
    public static final String PREF_CONTROL_TV_VOLUME_LEVEL = "controlTvVolumeLevel";
    public static final String PREF_CONTROL_TV_ENSURE_HDMI1 = "controlTvEnsureHdmi1";
    public static final String PREF_USE_BASIC_AUTH = "useHttpBasicAuthentication";
    public static final String PREF_BASIC_AUTH_LOGIN = "httpBasicAuthenticationLogin";
    public static final String PREF_BASIC_AUTH_PASSWORD = "httpBasicAuthenticationPassword";
    public static final String PREF_OFFLINE_PLAYLIST_DIR = "offlinePlaylistDir";
    /**
     * getScreenKey reads this key from two sources, getConfString first and then getString.
     * setScreenKey writes it only to the preference store, so a non-empty config value hides what
     * was written.
     */
    public static final String PREF_SCREEN_KEY = "screeenkey";
    public static final String PREF_DEFAULT_SCREEN_KEY = "defaultScreeenKey";
    public static final String PREF_SYNC_FREQ = "syncFrequency";
    /**
     * Serves both as the default and as the lowest value getScreenSyncFrequency accepts outside
     * debug mode.
     */
    static final Float DEF_SYNC_FREQ = 2.0f;
    public static final String PREF_SYNC_RANDOM_START = "syncRandomStart";
    public static final String PREF_QUEUE_SYNC_FREQ = "queueSyncFrequencyMs";
    /**
     * Default queue sync period in milliseconds. getQueueSyncFrequencyMs also substitutes it, not
     * the 500 ms floor, for values under 500 outside debug mode.
     */
    static final long DEF_QUEUE_SYNC_FREQ = 2000L;
    public static final String PREF_REPORTING_INTERVAL = "reporting.interval";
    public static final String PREF_REPORTING_ENABLED = "reporting.enabled";
    public static final String PREF_TOTAL_CLICKS_UPDATE_INTERVAL = "clicksupdate.interval";
    public static final String PREF_RECORD_LOGS_ON = "recordLogsEnabled";
    public static final String PREF_LOG_FILES_COUNT = "logFilesCount";
    public static final String PREF_LOG_TOTAL_SIZE = "logTotalSize";
    public static final String PREF_LOG_DEBUG = "logDebug";
    public static final String PREF_DEBUG_SERVER_ENABLED = "debugServerEnabled";
    public static final String PREF_WORK_OFFLINE = "workOffline";
    public static final String PREF_NAVIGATE_ON_TOUCH = "navigateOnTouch";
    public static final String PREF_CUSTOM_CONTENT_SERVER_URL = "customContentServerUrl";
    public static final String PREF_CUSTOM_REPORTS_SERVER_URL = "customReportsServerUrl";
    public static final String PREF_SERVER_CONFIGURATION = "serverConfiguration";
    public static final String PREF_FORCE_NOTIFICATIONS = "forceNotifications";
    public static final String PREF_DISPLAY_NOTIFICATIONS = "displayNotifications";
    public static final String PREF_HIDE_ACTION_BAR = "hideActionBar";

    public static final String PREF_RESTART_SCHEDULE_ENABLE = "restartScheduleEnable";
    public static final String PREF_RESTART_SCHEDULE_TIMES = "restartScheduleTimes";
    public static final String PREF_RESTART_SCHEDULE_TIMING_MODE = "restartScheduleTimingMode";
    /**
     * This constant and the next are values of PREF_RESTART_SCHEDULE_TIMING_MODE, not keys.
     * isScheduleRestartOnItem compares only against the playlist-end value.
     */
    public static final String PREF_RESTART_SCHEDULE_ITEM_END = "playlistItemEnd";
    public static final String PREF_RESTART_SCHEDULE_PLAYLIST_END = "playlistEnd";
    public static final String PREF_RESTART_SCHEDULE_FORCE_DELAY = "restartScheduleForceDelay";
    public static final String PREF_RESTART_KEEP_ALIVE = "restartKeepAlive";

    public static final String PREF_START_AT_BOOT = "startAtBoot";
    public static final String PREF_START_FULL_SCREEN = "startFullScreen";
    public static final String PREF_START_ON_INACTIVITY = "startOnInactivity";
    public static final String PREF_START_ON_INACTIVITY_INTERVAL = "startOnInactivityInterval";
    public static final String PREF_REQUESTED_ORIENTATION = "requestOrientation";
    public static final String PREF_START_FROM_CACHE = "startFromCache";
    public static final String PREF_START_ON_SLIDE_READY = "startOnSlideReady";

    public static final String PREF_ENABLE_SLIDESHOW_TRANSITIONS = "enableSlideshowTransitions";
    public static final String PREF_VIDEO_TRANSITION_MODE = "videoTransitionsMode";
    public static final String PREF_VIDEO_TRANSITION_MODE_AUTO = "AUTO";
    public static final String PREF_VIDEO_TRANSITION_COMP_MANUAL = "videoInitCompManual";
    public static final String PREF_VIDEO_TRANSITION_COMP_BUFDELAY = "videoInitCompDelay";
    public static final String PREF_VIDEO_TRANSITION_COMP_BUFCOUNT = "videoInitCompCount";

    public static final String PREF_DISMISS_START_SCREEN = "dismissStartScreen";
    public static final String PREF_STOP_ON_TOUCH = "stopOnTouch";
    public static final String PREF_ENABLE_SHOW_CONTROL_PANEL = "enableStopControlPanel";
    public static final String PREF_LAUNCH_ON_TOUCH = "launchOnTouch";
    public static final String PREF_LAUNCH_ON_TOUCH_APP_PACKAGE = "launchOnTouchAppPackage";
    public static final String PREF_LAUNCH_ON_TOUCH_APP_EXTRA = "launchOnTouchAppExtra";
    public static final String PREF_LAUNCH_ON_TOUCH_ONLY_HIDE = "launchOnTouchOnlyHide";
    public static final String PREF_LAUNCH_ON_TOUCH_EXE_PATH = "launchOnTouchExePath";
    public static final String PREF_LAUNCH_ON_TOUCH_EXE_ARGUMENTS = "launchOnTouchExeArguments";
    public static final String PREF_LAUNCH_ON_TOUCH_START_ON_CREATIVE = "launchOnTouchTriggers";
    public static final String PREF_LAUNCH_ON_TOUCH_CREATIVE_NAME = "launchOnTouchCreativeName";
    public static final String PREF_LAUNCH_ON_TOUCH_STOP_ON_INACTIVITY = "launchOnTouchStopOnInactivity";
    public static final String PREF_LAUNCH_ON_TOUCH_STOP_ON_INACTIVITY_INTERVAL = "launchOnTouchStopOnInactivityInterval";
    public static final String PREF_LAUNCH_ON_SWIPE = "launchOnSwipe";
    public static final String PREF_LAUNCH_ON_SWIPE_APP_PACKAGE = "launchOnSwipeAppPackage";
    public static final String PREF_LAUNCH_ON_SWIPE_APP_EXTRA = "launchOnSwipeAppExtra";

    public static final String PREF_RETRY_FAILED_DOWNLOADS = "retryFailedDownloads";
    public static final String PREF_DISABLE_SIGNATURE_VERIFICATION = "disableSignatureVerification";
    public static final String PREF_USE_CUSTOM_EXTERNAL_EVENT_TRANSMITTER = "useExternalEventTransmitter";
    public static final String PREF_EXTERNAL_EVENT_TRANSMITTER_IP = "externalEventTransmitterIp";
    public static final String PREF_USE_REMOTE_EVENTS_INTEGRATION = "useRemoteEventsIntegration";
    public static final String PREF_IOT_REMOTE_EVENT_PREFIX = "iotRemoteEventPrefix";
    public static final String PREF_REMOTE_EVENTS_API_URL = "remoteEventsApiUrl";
    public static final String PREF_REMOTE_EVENTS_API_KEY = "remoteEventsApiKey";
    public static final String PREF_USE_EXTERNAL_CAMERA = "useExternalCamera";
    public static final String PREF_EXTERNAL_CAMERA_IP = "externalCameraIP";
    public static final String TOUCH_EVENT_PREFIX = "MOUSE:TOUCH";

    public static final String APP_DEBUG_FORCE = "app.debug.force";

    public static final String PREF_DISABLE_WEB_PAGE_EVENTS = "disableWebPageEvents";
    public static final String PREF_DISABLE_MOUSE_PLAYER_CONTROL = "disableMousePlayerControl";
    public static final String PREF_KEEP_SCREEN_ON = "keepScreenOn";
    public static final String PREF_SCREEN_COLOR = "screenColorPref";

    public static final String PREF_SSL_ENABLED = "sslEnabled";
    public static final String PREF_WEBVIEW_DEBUG = "webViewDebug";
    public static final String PREF_RESUME_PLAYLIST = "resumePlaylist";
    public static final String PREF_RESUME_SLIDESHOW = "resumeSlideshow";
    public static final String PREF_SKIP_INCOMPLETE_SLIDES = "skipIncokmpleteSlide";
    public static final String PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY = "skipIncokmpleteSlideNotify";
    public static final String PREF_SKIP_SLIDESHOW_INCOMPLETE_SLIDES = "skipSlideshowIncompleteSlide";
    public static final String PREF_IMAGE_PLAY_DURATION = "imagePlayDuration";
    public static final String PREF_SHOW_TIMING_DEBUG = "showTimingDebug";
    public static final String PREF_DISABLE_WEBVIEW_OVERLAY = "disableWebViewOverlay";
    public static final String PREF_ENABLE_ROLLINGTEXT_ACCELERATION = "enableRollingTextAcceleration";
    public static final String PREF_EMBED_MODE_ENABLED = "embedModeEnabled";

    public static final String PREF_PLAYSYNC_ENABLE = "playSyncEnable";
    public static final String PREF_PLAYSYNC_CLOCK_REFRESH = "playSyncClockRefresh";
    public static final String PREF_PLAYSYNC_CLOCK_WAIT = "playSyncClockWait";
    public static final String PREF_PLAYSYNC_TRACE = "playSyncTrace";
    public static final String PREF_PLAYSYNC_SPREAD_LOAD = "playSyncSpreadLoad";
    public static final String PREF_PLAYSYNC_CLOCK_SERVER = "playSyncNtpServer";
    public static final String PREF_PLAYSYNC_CLOCK_REFTIME = "playSyncRefTime";
    public static final String PREF_PLAYSYNC_VID_DELAY = "playSyncVidDelay";

    /**
     * Boxed as Long so it can be passed straight to getLong as a default. getManageConsolePort
     * also returns it when the configured port is outside 1..65535.
     */
    public static final Long PREF_MANAGE_CONSOLE_DEFPORT = 18871L;
    public static final String PREF_MANAGE_CONSOLE_ENABLE = "manageConsoleEnable";
    public static final String PREF_MANAGE_CONSOLE_USER = "manageConsoleUser";
    public static final String PREF_MANAGE_CONSOLE_PASSWORD = "manageConsolePassword";
    public static final String PREF_MANAGE_CONSOLE_PORT = "manageConsolePort";

    /**
     * Builds keys ending in ".touch", such as "event.trans.override.on.touch". The event
     * definition on the next line builds the same keys ending in ".event".
     */
    public static final EventTransitionDef PREF_TOUCH_TRANSITION_DEF = new EventTransitionDef("touch");
    public static final EventTransitionDef PREF_EVENT_TRANSITION_DEF = new EventTransitionDef("event");

    public static final String PREF_VIDEO_LOOP_MODE = "videoLoopMode";
    public static final String PREF_VIDEO_LOOP_MODE_AUTO = "AUTO";

    /**
     * Built-in transition for touch events: 100 as duration, and skipping video readiness only on
     * Windows. getEventTransitionConf returns it when no touch override is on, and passes its
     * duration as the default for an override that sets none.
     */
    public static TransitionConf touchDefaultConf = TransitionConf.builder()
            .setDuration(100L).setIsSkipVideoReady(OsUtil.isWindows()).build();

    /**
     * Target of every setter here. The constructor takes it from envConf.getPreferences(), and
     * getRestartScheduleTimes reads it directly.
     */
    IPropertyStore appPreferences;
    /**
     * Source for most getters. Each call reads the current value, so changes made elsewhere show
     * up without rebuilding this object.
     */
    IEnvConf envConf;

    public IEnvConf getEnvConf() {
        return envConf;
    }

    /**
     * Holds the three config keys for one event kind: whether the override is on, its duration,
     * and whether to skip waiting for video readiness. Each key is the fixed prefix joined to the
     * suffix.
     */
    public static class EventTransitionDef {
        public final String overrideOnKey;
        public final String durationKey;
        public final String videoReadySkipKey;
        public EventTransitionDef(String keySuffix) {
            overrideOnKey = "event.trans.override.on." + keySuffix;
            durationKey = "event.trans.duration." + keySuffix;
            videoReadySkipKey = "event.trans.videord.skip." + keySuffix;
        }
        /**
         * Returns null unless the override key reads true, which lets the caller fall back to its
         * own default. The duration falls back to defDuration and the skip flag to false.
         */
        TransitionConf getTransitionConf(IEnvConf conf, long defDuration) {
            TransitionConf transitionConf = null;
            if (conf.getBool(overrideOnKey, false)) {
                long dur = conf.getLong(durationKey, defDuration);
                // Durations at or above Integer.MAX_VALUE become -1: a configured 2147483647
                // yields -1, while 5000 stays 5000. The "event" definition is also called with -1
                // as its default duration.
                if (dur >= Integer.MAX_VALUE) dur = -1L;
                boolean isSkipVideoReady = conf.getBool(videoReadySkipKey, false);
                transitionConf = TransitionConf.builder().setDuration(dur).setIsSkipVideoReady(isSkipVideoReady).build();
            }
            return transitionConf;
        }
    }

    /**
     * Reads the preference store once at construction, so later writes go to the store that
     * envConf returned at this moment.
     */
    public SharedStore(IEnvConf envConf) {
        this.appPreferences = envConf.getPreferences();
        this.envConf = envConf;
    }

    // Get/Set preference of screen key =========================
    public void setScreenKey(String key) {
        appPreferences.putString(PREF_SCREEN_KEY, key);
    }

    /**
     * Resolution order is the config value, then the stored preference, then the default key. The
     * two sources are cleaned in different ways, as the steps below show.
     */
    public String getScreenKey() {
        //priorities: config.xml > preferences > default
        String key = envConf.getConfString(PREF_SCREEN_KEY, null);
        if (!StringUtils.isEmpty(key)) {
            key = key.trim();
            // The config value is cut at its first space character, so " AB12 extra" becomes
            // "AB12". Only the ' ' character is tested here; the surrounding trim handles other
            // whitespace at the ends.
            for (int i = 0; i < key.length(); i++) {
                if (key.charAt(i) == ' ') {
                    key = key.substring(0, i).trim();
                    return key;
                }
            }
            return key;
        }
        // A missing preference reads as "". The value is trimmed, embedded newlines are removed,
        // and then trailing characters that are not letters or digits are dropped one at a time.
        // For example "AB12.;" becomes "AB12", and a value made only of punctuation becomes "".
        key = envConf.getString(PREF_SCREEN_KEY, "");
        key = key.trim().replace("\n", "");
        while (!key.isEmpty() && !Character.isLetterOrDigit(key.charAt(key.length()-1)))
            key = key.substring(0,key.length()-1);

        // The default key is used only when the cleaned preference is empty and the build is not
        // brandless. Otherwise the empty string is returned.
        if (key.isEmpty() && !envConf.isBrandless())
            key = envConf.getString(PREF_DEFAULT_SCREEN_KEY, "");
        return key;
    }

    /**
     * Outside debug mode the value cannot fall below DEF_SYNC_FREQ, so a configured 0.5 becomes
     * 2.0. In debug mode lower values pass through, and only zero or negative values are replaced,
     * by 1.0.
     */
    public float getScreenSyncFrequency() {
        float freq = envConf.getFloat(PREF_SYNC_FREQ, DEF_SYNC_FREQ);
        if (!isDebug()) {
            if (freq < DEF_SYNC_FREQ) {
                freq = DEF_SYNC_FREQ;
            }
        } else {
            if (freq <= 0.0f) freq = 1.0f;
        }
        return freq;
    }

    public boolean isScreenSyncRandomStart() {
        return envConf.getBool(PREF_SYNC_RANDOM_START, Boolean.TRUE);
    }

    /**
     * Outside debug mode, values under 500 are replaced by the 2000 default: 300 gives 2000, while
     * 800 stays 800. In debug mode any positive value is kept and zero or negative values become
     * 500.
     */
    public long getQueueSyncFrequencyMs() {
        Long val = envConf.getLong(PREF_QUEUE_SYNC_FREQ, DEF_QUEUE_SYNC_FREQ);
        if (!isDebug()) {
            if (val < 500L) val = DEF_QUEUE_SYNC_FREQ;
        } else {
            if (val <= 0L) val = 500L;
        }
        return val;
    }

    public boolean isDebug() {
        return envConf.isDebug();
    }

    public boolean isDebugToolbarEnabled() {
        return isDebug();
    }

    public boolean isLogRecorderEnabled() {
        return envConf.getBool(PREF_RECORD_LOGS_ON, Boolean.FALSE);
    }

    public boolean isSlideshowTransitionEnabled() {
        return envConf.getBool(PREF_ENABLE_SLIDESHOW_TRANSITIONS, Boolean.TRUE);
    }

    /**
     * Inverted flag: compensation is automatic unless the manual key is set to true.
     */
    public boolean videoTransitionCompAuto() {
        return !envConf.getBool(PREF_VIDEO_TRANSITION_COMP_MANUAL, Boolean.FALSE);
    }

    /**
     * The long setting is narrowed with intValue, so a value outside the int range wraps instead
     * of being clamped. The count getter below does the same.
     */
    public int videoTransitionCompDelay() {
        Long val = envConf.getLong(PREF_VIDEO_TRANSITION_COMP_BUFDELAY, 30L);
        return val.intValue();
    }

    public int videoTransitionCompCount() {
        Long val = envConf.getLong(PREF_VIDEO_TRANSITION_COMP_BUFCOUNT, 1L);
        return val.intValue();
    }

    public void setServerConfig(ServerSettingModel config) {
        envConf.setServerConfig(config);
    }

    public boolean isWorkingOffline() {
        return envConf.getBool(PREF_WORK_OFFLINE, Boolean.FALSE);
    }

    /**
     * Forced notifications win over the display setting. Display defaults to on when neither key
     * is set.
     */
    public boolean isNotifyOn() {
        if (isForceNotifications()) return true;
        return envConf.getBool(PREF_DISPLAY_NOTIFICATIONS, Boolean.TRUE);
    }

    /**
     * Passes null as the default so that an absent setting can be told apart from an explicit
     * false. This relies on getBool returning the given default when nothing is stored;
     * isForceNotifications cannot make that distinction.
     */
    public boolean isForceNotificationsSet() {
        Boolean b = envConf.getBool(PREF_FORCE_NOTIFICATIONS, null);
        return b != null;
    }

    public boolean isForceNotifications() {
        return envConf.getBool(PREF_FORCE_NOTIFICATIONS, Boolean.FALSE);
    }

    public void setForceNotifications(boolean value) {
        appPreferences.putBoolean(PREF_FORCE_NOTIFICATIONS, value);
    }

    /**
     * Reads the hide-action-bar key, on by default. It is separate from isStartFullScreen, which
     * uses its own key that defaults to off.
     */
    public boolean isFullScreen() {
        return envConf.getBool(PREF_HIDE_ACTION_BAR, Boolean.TRUE);
    }

    public boolean isAutoStart() {
        return envConf.getBool(PREF_START_AT_BOOT, Boolean.TRUE);
    }

    /**
     * Lets the caller pick the default used when PREF_START_AT_BOOT is not set, instead of the
     * true used by the overload above.
     */
    public boolean isAutoStart(Boolean def) {
        return envConf.getBool(PREF_START_AT_BOOT, def);
    }

    public void setAutoStart(boolean v) {
        appPreferences.putBoolean(PREF_START_AT_BOOT, v);
    }

    public boolean isStartFullScreen() {
        return envConf.getBool(PREF_START_FULL_SCREEN, Boolean.FALSE);
    }

    public void setStartFullScreen(boolean isFull) {
        appPreferences.putBoolean(PREF_START_FULL_SCREEN, isFull);
    }

    public boolean isStartOnInactivity() {
        return envConf.getBool(PREF_START_ON_INACTIVITY, Boolean.FALSE);
    }

    /**
     * Seconds in config, milliseconds out, with a floor of 5 seconds: a setting of 2 gives 5000,
     * and the default 60 gives 60000.
     */
    public long getStartOnInactivityInterval() {
        long interval = envConf.getLong(PREF_START_ON_INACTIVITY_INTERVAL, 60L);
        //no less than 5 sec
        if (interval < 5L) interval = 5L;
        return interval * 1000L;
    }

    public boolean isDismissStartScreen() {
        return envConf.getBool(PREF_DISMISS_START_SCREEN, Boolean.FALSE);
    }

    public boolean isAutoCleanCache() {
        return envConf.getBool(PREF_AUTO_CLEAN_CACHE, Boolean.TRUE);
    }

    public long getMinFreeCache() {
        return envConf.getLong(PREF_MIN_FREE_CACHE, 100L);
    }

    public long getMaxFreeCache() {
        return envConf.getLong(PREF_MAX_FREE_CACHE, 500L);
    }

    public long getMaxFileAge() {
        return envConf.getLong(PREF_MAX_FILE_AGE, 60L);
    }

    public boolean isStopOnTouch() {
        return envConf.getBool(PREF_STOP_ON_TOUCH, Boolean.FALSE);
    }

    public boolean isLaunchOnTouch() {
        return envConf.getBool(PREF_LAUNCH_ON_TOUCH, Boolean.FALSE);
    }

    public String getLaunchOnTouchAppPackage() {
        return envConf.getString(PREF_LAUNCH_ON_TOUCH_APP_PACKAGE, "");
    }

    public String getLaunchOnTouchAppExtra() {
        return envConf.getString(PREF_LAUNCH_ON_TOUCH_APP_EXTRA, "");
    }

    public boolean isLaunchOnSwipe() {
        return envConf.getBool(PREF_LAUNCH_ON_SWIPE, Boolean.FALSE);
    }

    public String getLaunchOnSwipeAppPackage() {
        return envConf.getString(PREF_LAUNCH_ON_SWIPE_APP_PACKAGE, "");
    }

    public String getLaunchOnSwipeAppExtra() {
        return envConf.getString(PREF_LAUNCH_ON_SWIPE_APP_EXTRA, "");
    }

    public boolean isLaunchOnTouchOnlyHide() { return envConf.getBool(PREF_LAUNCH_ON_TOUCH_ONLY_HIDE, false); }

    public String getLaunchOnTouchExePath() { return envConf.getString(PREF_LAUNCH_ON_TOUCH_EXE_PATH, "");  }

    public String getLaunchOnTouchExeArguments() { return envConf.getString(PREF_LAUNCH_ON_TOUCH_EXE_ARGUMENTS, ""); }

    public boolean isLaunchOnTouchStartOnCreative() {
        return envConf.getBool(PREF_LAUNCH_ON_TOUCH_START_ON_CREATIVE, false);
    }

    public String getLaunchOnTouchCreativeName() {
        // Trimmed so that stray spaces in config do not stop a match against a creative name.
        return envConf.getString(PREF_LAUNCH_ON_TOUCH_CREATIVE_NAME, "").trim();
    }

    public boolean isLaunchOnTouchStopOnInactivity() {
        return envConf.getBool(PREF_LAUNCH_ON_TOUCH_STOP_ON_INACTIVITY, false);
    }

    /**
     * Seconds converted to milliseconds with no lower bound: the default 15 gives 15000 and 0
     * gives 0.
     */
    public long getLaunchOnTouchStopOnInactivityInterval() {
        return 1000L * envConf.getLong(PREF_LAUNCH_ON_TOUCH_STOP_ON_INACTIVITY_INTERVAL, 15L);
    }

    public boolean isDisableWebPageEvents() {
        return envConf.getBool(PREF_DISABLE_WEB_PAGE_EVENTS, Boolean.FALSE);
    }

    public boolean isNavigateOnTouch() {
        return envConf.getBool(PREF_NAVIGATE_ON_TOUCH, Boolean.FALSE);
    }

    /**
     * Reads the preference store directly rather than envConf, so other config sources are not
     * consulted. When nothing is stored, a new one-element set holding "00:30" is returned. A
     * stored empty set is returned as it is.
     */
    public Set<String> getRestartScheduleTimes() {
        Set<String> times = appPreferences.getStringSet(PREF_RESTART_SCHEDULE_TIMES, null);
        if (times==null) {
            times = new HashSet<>(1);
            times.add("00:30");
        }
        return times;
    }

    public boolean isRestartScheduleEnabled() {
        return envConf.getBool(PREF_RESTART_SCHEDULE_ENABLE, true);
    }

    /**
     * The search starts from two minutes after now with seconds zeroed. This reference time and
     * the configured "HH:mm" strings go to StringDateUtil.getNextScheduleHourTime, which picks the
     * result.
     */
    public Calendar getNextRestartScheduleTime() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 2);
        now.set(Calendar.SECOND, 0);
        return StringDateUtil.getNextScheduleHourTime(getRestartScheduleTimes(), now);
    }

    /**
     * Any mode except the playlist-end value, including the item-end value or an unknown string,
     * counts as restarting on item end. When the key is unset the default mode gives false.
     */
    public boolean isScheduleRestartOnItem() {
        String mode = envConf.getString(PREF_RESTART_SCHEDULE_TIMING_MODE, PREF_RESTART_SCHEDULE_PLAYLIST_END);
        return !PREF_RESTART_SCHEDULE_PLAYLIST_END.equals(mode);
    }

    /**
     * Minutes converted to milliseconds, with a minimum of one minute: 0 becomes 1 and yields
     * 60000, and the default 60 yields 3600000.
     */
    public long getScheduleRestartForceDelay() {
        long t = envConf.getLong(PREF_RESTART_SCHEDULE_FORCE_DELAY, 60L);
        if (t < 1L) t = 1L;
        return t * 1000L * 60L;
    }

    public boolean isRestartKeepAlive() {
        return envConf.getBool(PREF_RESTART_KEEP_ALIVE, Boolean.TRUE);
    }

    public boolean isManageConsoleEnabled() {
        return envConf.getBool(PREF_MANAGE_CONSOLE_ENABLE, Boolean.FALSE);
    }

    public String getManageConsoleUser() {
        return envConf.getString(PREF_MANAGE_CONSOLE_USER, null);
    }

    public String getManageConsolePassword() {
        return envConf.getString(PREF_MANAGE_CONSOLE_PASSWORD, null);
    }

    /**
     * Accepts 1 through 65535. Anything else, for example 0 or 70000, is logged as a warning and
     * replaced by the 18871 default.
     */
    public int getManageConsolePort() {
        Long port = envConf.getLong(PREF_MANAGE_CONSOLE_PORT, PREF_MANAGE_CONSOLE_DEFPORT);
        if (port > 0L && port <= 65535L) return port.intValue();
        AppContext.logger().warn(this, "invalid console port " + port);
        return PREF_MANAGE_CONSOLE_DEFPORT.intValue();
    }

    public Boolean keepScreenOn() {
        return envConf.getBool(PREF_KEEP_SCREEN_ON, Boolean.FALSE);
    }

    public void setKeepScreenOn(boolean value) {
        appPreferences.putBoolean(PREF_KEEP_SCREEN_ON, value);
    }

    /**
     * OR-ing in 0xFF000000 sets the top byte, the alpha channel of an ARGB int, so a stored
     * 0x336699 returns 0xFF336699 and the default 0 returns opaque black.
     */
    public Integer getScreenColor() {
        Long color = envConf.getLong(PREF_SCREEN_COLOR, 0L);
        return color.intValue() | 0xFF000000;
    }

    /**
     * The default is 10 * 60 * 1000 = 600000. The long is narrowed to int.
     */
    public int getTotalClicksUpdateInterval() {
        return envConf.getLong(PREF_TOTAL_CLICKS_UPDATE_INTERVAL, 10L * 60 * 1000L).intValue();
    }

    public boolean isEnableShowControlPanel() {
        return envConf.getBool(PREF_ENABLE_SHOW_CONTROL_PANEL, Boolean.TRUE);
    }

    /**
     * Inverted: mouse control is on unless the disable key is set to true.
     */
    public boolean isWindowMouseControlEnabled() {
        return !envConf.getBool(PREF_DISABLE_MOUSE_PLAYER_CONTROL, Boolean.FALSE);
    }

    public boolean isUseExternalCamera() {
        return envConf.getBool(PREF_USE_EXTERNAL_CAMERA, Boolean.FALSE);
    }

    /**
     * Splits at the first colon into at most two parts. The host part must be an IP literal as
     * judged by Guava's InetAddresses.isInetAddress, so host names fail. The optional port part
     * must be one or more digits, so a trailing colon with nothing after it fails; the number
     * itself is not range-checked.
     */
    private boolean isAddressValid(String ip) {
        String[] dip = ip.split(":", 2);
        return InetAddresses.isInetAddress(dip[0]) && (dip.length == 1 || dip[1].matches("[0-9]+"));
    }

    /**
     * An invalid configured value is replaced by the value from the defaults store. That
     * replacement is returned without being checked again.
     */
    public String getExternalCameraIP() {
        String v = envConf.getString(PREF_EXTERNAL_CAMERA_IP, "127.0.0.1:8081");
        if (!isAddressValid(v)) {
            v = envConf.getDefaults().getString(PREF_EXTERNAL_CAMERA_IP, "127.0.0.1:8081");
        }
        return v;
    }

    public boolean isUseCustomExternalEventsTransmitter() {
        return envConf.getBool(PREF_USE_CUSTOM_EXTERNAL_EVENT_TRANSMITTER, false);
    }

    /**
     * Same validate-then-fall-back pattern as getExternalCameraIP, using this key and its own
     * default.
     */
    public String getExternalEventTransmitterIP() {
        String v = envConf.getString(PREF_EXTERNAL_EVENT_TRANSMITTER_IP, "10.0.0.2:27180");
        if (!isAddressValid(v)) {
            v = envConf.getDefaults().getString(PREF_EXTERNAL_EVENT_TRANSMITTER_IP, "10.0.0.2:27180");
        }
        return v;
    }

    public boolean isPrefUseRemoteEventsIntegration() {
        return envConf.getBool(PREF_USE_REMOTE_EVENTS_INTEGRATION, Boolean.FALSE);
    }

    /**
     * Appends the separator, so the default gives "REMOTE:". A configured value that already ends
     * in ':' ends up with two colons.
     */
    public String getPrefIotRemoteEventPrefix() {
        String v = envConf.getString(PREF_IOT_REMOTE_EVENT_PREFIX, "REMOTE");
        return v + ":";
    }

    public String getPrefRemoteEventsApiUrl() {
        return envConf.getString(PREF_REMOTE_EVENTS_API_URL, null);
    }

    /**
     * Returns its argument so callers can store and use the value in one expression.
     * setPrefRemoteEventsApiKey below works the same way.
     */
    public String setPrefRemoteEventsApiUrl(String value) {
        appPreferences.putString(PREF_REMOTE_EVENTS_API_URL, value);
        return value;
    }

    public String getPrefRemoteEventsApiKey() {
        return envConf.getString(PREF_REMOTE_EVENTS_API_KEY, null);
    }

    public String setPrefRemoteEventsApiKey(String value) {
        appPreferences.putString(PREF_REMOTE_EVENTS_API_KEY, value);
        return value;
    }

    public String getCameraVendor() {
        return envConf.getString(PREF_CAMERA_VENDOR, "Seemetrix");
    }

    public boolean isUseRfIdReader() {
        return envConf.getBool(PREF_USE_RF_ID_READER, Boolean.FALSE);
    }

    public boolean isControlTv() {
        return envConf.getBool(PREF_CONTROL_TV, Boolean.FALSE);
    }

    public String getControlTvVendor() {
        return envConf.getString(PREF_CONTROL_TV_VENDOR, "Samsung");
    }

    public String getControlTvIp() {
        return envConf.getString(PREF_CONTROL_TV_IP, "");
    }

    public long getControlTvCheckFrequency() {
        return envConf.getLong(PREF_CONTROL_TV_CHECK_FREQUENCY, 120L);
    }

    /**
     * Narrowed to int. The -1 default is returned unchanged when the key is unset.
     */
    public int getControlTvVolumeLevel() {
        return envConf.getLong(PREF_CONTROL_TV_VOLUME_LEVEL, -1L).intValue();
    }

    public boolean isControlTvEnsureHdmi1() {
        return envConf.getBool(PREF_CONTROL_TV_ENSURE_HDMI1, false);
    }

    public boolean isResumePlaylist() {
        return envConf.getBool(PREF_RESUME_PLAYLIST, Boolean.FALSE);
    }

    public boolean isResumeSlideshow() {
        return envConf.getBool(PREF_RESUME_SLIDESHOW, Boolean.FALSE);
    }

    public boolean isStartFromCache() {
        return envConf.getBool(PREF_START_FROM_CACHE, Boolean.FALSE);
    }

    public boolean isWebViewDebugEnabled() {
        return envConf.getBool(PREF_WEBVIEW_DEBUG, Boolean.FALSE);
    }

    public boolean isStartOnSlideReady() {
        return envConf.getBool(PREF_START_ON_SLIDE_READY, Boolean.FALSE);
    }

    public boolean isSkipIncompleteSlides() {
        return envConf.getBool(PREF_SKIP_INCOMPLETE_SLIDES, Boolean.TRUE);
    }

    /**
     * As with isNotifyOn, forced notifications override this key, which itself defaults to true.
     */
    public boolean isSkipIncompleteSlidesNotify() {
        if (isForceNotifications()) return true;
        return envConf.getBool(PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY, Boolean.TRUE);
    }

    public boolean isSkipSlideshowIncompleteSlides() {
        return envConf.getBool(PREF_SKIP_SLIDESHOW_INCOMPLETE_SLIDES, Boolean.TRUE);
    }

    public boolean isRetryFailedDownloads() {
        return envConf.getBool(PREF_RETRY_FAILED_DOWNLOADS, Boolean.TRUE);
    }

    public boolean isDisableSignatureVerification() {
        return envConf.getBool(PREF_DISABLE_SIGNATURE_VERIFICATION, Boolean.FALSE);
    }

    public boolean isUseBasicAuth() {
        return envConf.getBool(PREF_USE_BASIC_AUTH, Boolean.FALSE);
    }

    public String getBasicAuthLogin() {
        return envConf.getString(PREF_BASIC_AUTH_LOGIN, null);
    }

    public String getBasicAuthPassword() {
        return envConf.getString(PREF_BASIC_AUTH_PASSWORD, null);
    }

    /**
     * True on Windows whatever the setting says. Elsewhere it follows the key, which defaults to
     * on.
     */
    public boolean isRollingTextAccelerated() {
        return OsUtil.isWindows() || envConf.getBool(PREF_ENABLE_ROLLINGTEXT_ACCELERATION, Boolean.TRUE);
    }

    public boolean isDisableWebViewOverlay() {
        return envConf.getBool(PREF_DISABLE_WEBVIEW_OVERLAY, Boolean.FALSE);
    }

    public String getRequestedOrientation() {
        return envConf.getString(PREF_REQUESTED_ORIENTATION, null);
    }

    public Long getImagePlayDuration() {
        return envConf.getLong(PREF_IMAGE_PLAY_DURATION, 10L);
    }

    public String getOfflinePlaylistDir() {
        return envConf.getString(PREF_OFFLINE_PLAYLIST_DIR, null);
    }

    public boolean isEmbedModeEnabled() {
        return envConf.getBool(PREF_EMBED_MODE_ENABLED, Boolean.FALSE);
    }

    /**
     * Cached parse of the connectivity timespan string, volatile so other threads see a replaced
     * instance. The getter copies it to a local first, so the comparison and the return use the
     * same object.
     */
    volatile DailyInterval connectivityTimespan;
    public DailyInterval getConnectivityTimespan() {
        DailyInterval put = connectivityTimespan;
        String ts = envConf.getString(PREF_CONNECTIVITY_TIMESPAN, null);
        // Rebuilt when there is no cache yet or when the configured string differs from the one
        // the cached interval was built from. StringUtils.equals treats two nulls as equal, so an
        // unset key is parsed only once.
        if (put==null || !StringUtils.equals(put.getStringValue(), ts)) {
            put = new DailyInterval();
            put.init(ts);
            connectivityTimespan = put;
        }
        return put;
    }

    public String getContentParamsName() {
        return envConf.getString(PREF_CONTENT_PARAMS_NAME, null);
    }
    /**
     * Blank input is stored as null instead of as whitespace. setContentParamsKey below does the
     * same.
     */
    public void setContentParamsName(String s) {
        if (StringUtils.isBlank(s)) s = null;
        appPreferences.putString(PREF_CONTENT_PARAMS_NAME, s);
    }
    public String getContentParamsKey() {
        return envConf.getString(PREF_CONTENT_PARAMS_KEY, null);
    }
    public void setContentParamsKey(String s) {
        if (StringUtils.isBlank(s)) s = null;
        appPreferences.putString(PREF_CONTENT_PARAMS_KEY, s);
    }
    public void setContentParamsVisible(boolean visible) {
        appPreferences.putBoolean(PREF_CONTENT_PARAMS_VISIBLE, visible);
    }
    public boolean isContentParamsVisible() {
        return envConf.getBool(PREF_CONTENT_PARAMS_VISIBLE, false);
    }
    public void setPrefSslEnabled(boolean enable) {
        appPreferences.putBoolean(PREF_SSL_ENABLED, enable);
    }
    public boolean isSslEnabled() {
        return envConf.getBool(PREF_SSL_ENABLED, true);
    }
    public boolean isRuntimeDebugEnabled() {
        return envConf.getBool(PREF_SHOW_TIMING_DEBUG, false);
    }
    public boolean isClockSyncMode() {
        return envConf.getBool(PREF_PLAYSYNC_ENABLE, false);
    }
    /**
     * True only when clock sync mode is on; the wait flag alone, which defaults to true, is not
     * enough.
     */
    public boolean isClockSyncWait() {
        return isClockSyncMode() && envConf.getBool(PREF_PLAYSYNC_CLOCK_WAIT, true);
    }
    public boolean isClockSyncTrace() {
        return envConf.getBool(PREF_PLAYSYNC_TRACE, false);
    }
    public boolean isClockSyncSpreadLoad() { return envConf.getBool(PREF_PLAYSYNC_SPREAD_LOAD, false); }
    /**
     * Minutes converted to milliseconds using int arithmetic: the default 1 gives 60000.
     */
    public int getClockRefreshInterval() {
        return envConf.getLong(PREF_PLAYSYNC_CLOCK_REFRESH, 1L).intValue() * 60000;
    }
    public String getClockServer() {
        return envConf.getString(PREF_PLAYSYNC_CLOCK_SERVER, "127.0.0.1");
    }
    public String getClockRefTimeString() {
        return envConf.getString(PREF_PLAYSYNC_CLOCK_REFTIME, "06:00");
    }
    public int getClockVideoDelay() {
        return envConf.getLong(PREF_PLAYSYNC_VID_DELAY, 2000L).intValue();
    }
    /**
     * Megabytes converted to bytes with a floor of 1 MB: the default 100 gives 104857600, and 0 or
     * negative gives 1048576.
     */
    public long getLogTotalSize() {
        return Math.max(envConf.getLong(PREF_LOG_TOTAL_SIZE, 100L), 1L) * 1024*1024;
    }
    /**
     * Narrowed to int, then raised to at least 1, so 0 or negative settings give a single file.
     */
    public int getLogFilesCount() {
        return Math.max(envConf.getLong(PREF_LOG_FILES_COUNT, 5L).intValue(), 1);
    }
    /**
     * When the key is unset, debug logging follows the app's debug mode.
     */
    public boolean isLogDebug() {
        return envConf.getBool(PREF_LOG_DEBUG, isDebug());
    }
    /**
     * Cache for getClockRefTime: the last string it parsed and the milliseconds derived from it.
     * They are kept as a pair so parsing happens only when the string changes.
     */
    String lastRefTimeStr;
    long   lastRefTime;
    /**
     * Returns the reference time of day in milliseconds. SimpleDateFormat parses "HH:mm" as that
     * time on 1 January 1970 in the default time zone, and the remainder modulo one day keeps only
     * the time part. With a UTC zone, "06:00" gives 21600000.
     */
    public long getClockRefTime() {
        String s = getClockRefTimeString();
        if (!StringUtils.equals(s, lastRefTimeStr)) {
            try {
                // The string is recorded before parsing, so a value that fails is not parsed again
                // on every call. It keeps returning 0 until the configured string changes.
                lastRefTimeStr = s;
                long ms = new SimpleDateFormat("HH:mm").parse(s).getTime();
                lastRefTime = ms % (24*60*60*1000L);
            } catch (Throwable t) {
                AppContext.logger().error(this, "can't parse ref time", t);
                lastRefTime = 0L;
            }
        }
        return lastRefTime;
    }

    public String getUpgradeVersion() {
        return envConf.getString(PREF_UPGRADE_VERSION, "off");
    }

    /**
     * Adds a trailing slash when missing, so that getStaticUpgradeVersionsFile can append a file
     * name directly.
     */
    public String getStaticUpgradeServer() {
        String url = envConf.getString(PREF_STATIC_UPGRADE_SERVER, "https://distrib.vendor.example/apk/");
        if (!url.endsWith("/")) url = url + "/";
        return url;
    }

    public String getStaticUpgradeVersionsFile() {
        // The versions file name is appended to the normalised server URL, so a configured name
        // should not start with a slash.
        String file = envConf.getString(PREF_STATIC_UPGRADE_VERSIONS_FILE, "versions-prod.json");
        return getStaticUpgradeServer() + file;
    }

    /**
     * A null event type is not a touch event. Any type starting with "MOUSE:" is.
     */
    boolean isTouchEvent(String eventType) {
        return eventType != null ? eventType.startsWith(MOUSE_EVENT_PREFIX) : false;
    }

    /**
     * A touch event gets its override transition, or touchDefaultConf when no override is on. Any
     * other non-null event gets the generic event override or null. A null event type gets null.
     * Because a touch event already has a result, the second branch is skipped for it.
     */
    public TransitionConf getEventTransitionConf(String eventType) {

        TransitionConf transitionConf = null;
        //unique transition for touch events
        if (isTouchEvent(eventType)) {
            // The built-in touch duration of 100 is also the default duration when the touch
            // override is on but sets no duration.
            transitionConf = PREF_TOUCH_TRANSITION_DEF.getTransitionConf(envConf, touchDefaultConf.duration);
            if (transitionConf==null) transitionConf = touchDefaultConf;
        }
        //any other event transition
        if (transitionConf==null && eventType!=null) {
            // Uses -1 as the default duration. Null is returned when the event override key is
            // off.
            transitionConf = PREF_EVENT_TRANSITION_DEF.getTransitionConf(envConf, -1L);
        }
        return transitionConf;
    }


}
