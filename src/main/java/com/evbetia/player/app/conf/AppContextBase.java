/*
 * Holds the application's shared state and manages the lifecycle of its background services.
 * initConf must run first: it sets the shared store, environment configuration and runtime store
 * that nearly every other method reads. initStorage, initInfo and initServices then fill in
 * storage, device information and the user service. initScreenServices creates the update thread
 * manager before the camera, TV-control, custom-event and remote-event executors, because those
 * executors are built through it; destroyScreenServices and shutdownAllServices tear them down.
 * Server URLs are built lazily from the server configuration, cached until that configuration
 * changes, and rewritten to https when SSL is enabled.
 */
package com.evbetia.player.app.conf;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.evbetia.app.player.tv.SamsungTvService;
import com.evbetia.app.player.tv.TvService;
import com.evbetia.app.player.tv.TvSettingsSupervisorRunnable;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.event.custom.CustomEventsProvider;
import com.evbetia.player.app.log.FileLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.report.AppReportManager;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.user.AccessService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.store.models.ServerSettingModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply platform specifics by overriding the protected create* factory methods and
 * getResource.
 */
public abstract class AppContextBase extends Loggable implements IAppContext {

    /**
     * Resolved under a base or storage directory; both the rolling file logger and unexpected.log
     * use it.
     */
    public static final String FILE_LOGGER_DIRECTORY = "log/app";

    public static final String LOGS_DIRECTORY = "log";

    public static final String HTTP_PROTOCOL_PREFIX = "http://";

    public static final String HTTPS_PROTOCOL_PREFIX = "https://";

    /**
     * Assigned in initConf; the URL, reporting and fetch-key getters dereference it, so they need
     * initConf to have run.
     */
    protected IEnvConf appEnvConf;

    private IPropertyStore runtimeStore;

    protected SharedStore sharedStore;

    protected UpdateThreadManager updateManager;

    protected AppReportManager reportManager;

    /**
     * Points at the working directory until initStorage replaces it.
     */
    protected File storageDirectory = new File(".");

    private IContentCacheManager cacheManager;

    protected UserService userService;

    protected PlayerStatus playerStatus = new PlayerStatus();

    private IPlayerInfo playerInfo;

    private RemoteEventPropertiesStore remoteEventPropertiesStore;

    /**
     * defines if the process is main
     */
    protected boolean isMainProcess;

    /**
     * label defining specific functions of the process started
     */
    protected String processLabel = "undefined";

    private String fkey;

    /**
     * Records the requested sync mode separately from clock, because clock can stay null while
     * sync is requested (blank server or bad URI).
     */
    private boolean isClockEnabled = false;

    private NTPClock clock;

    private ScheduledExecutorService remoteEventsExecutorService;
    private ScheduledExecutorService cameraExecutorService;

    private ScheduledExecutorService controlTvExecutorService;

    private ScheduledExecutorService customExternalEventTransmitterExecutorService;

    /**
     * Vendor the current camera provider was built for, so initExternalCamera can detect a vendor
     * change and rebuild.
     */
    private String currentCameraVendor = null;

    /**
     * cached last server configuration
     */
    private ServerSettingModel lastServerConfig;

    /**
     * if true will use offline content if any
     */
    private volatile boolean offlineIfCacheAvailable = false;

    /**
     * Built in a field initializer with a reference to this context before any constructor body or
     * initConf has run.
     */
    private IAccessService accessService = new AccessService(this);

    /**
     * Cached base content URL with a trailing slash; null forces serverUrl to rebuild it and
     * appServerUrl.
     */
    String serverUrl = null;

    /**
     * Refreshed only as a side effect of serverUrl(), so readers must call that first.
     */
    String appServerUrl = null;

    /**
     * Built once on first request and reused afterwards.
     */
    String uaString = null;

    /**
     * The fields are assigned before the two calls below because serverUrl() reads appEnvConf and
     * enableClock reads sharedStore.
     */
    protected void initConf(SharedStore store, IPropertyStore runtimeStore, IEnvConf confStore)
    {
        sharedStore = store;
        appEnvConf = confStore;
        this.runtimeStore = runtimeStore;
        // Called only to prime the URL caches; the return value is discarded.
        serverUrl();
        enableClock(sharedStore.isClockSyncMode());
    }

    @Override
    public void updatePreferences() {
        enableClock(sharedStore.isClockSyncMode());
    }

    /**
     * Starts a clock only when sync is enabled and none is running, and stops it only when sync is
     * disabled. Enabling while a clock already runs does nothing, so a changed server or interval
     * takes effect only after sync is disabled and re-enabled.
     */
    private void enableClock(boolean isEnabled)
    {
        isClockEnabled = isEnabled;
        if(isEnabled && (clock == null)) {

            // With a blank server the mode stays enabled but clock stays null. getClockTime then
            // falls back to system time, and isClockUpdated keeps returning false.
            if(!StringUtils.isBlank(sharedStore.getClockServer())) {
                try {
                    logInfo("play sync is enabled, starting clock");
                    clock = new NTPClock(sharedStore.getClockServer(),
                            sharedStore.getClockRefreshInterval(),
                            sharedStore.isClockSyncTrace(),
                            sharedStore.isClockSyncSpreadLoad());
                    clock.start();
                } catch (URISyntaxException e) {
                    // clock stays null after a bad URI, so the next enableClock(true) call tries
                    // again.
                    logError("error instatiating clock", e);
                }
            }
        }
        else {
            if((!isEnabled) && (clock != null)) {
                logInfo("Play sync is disabled, stopping clock");
                clock.shutdown();
                clock = null;
            }
        }
    }

    /**
     * returns current state of clock sync
     */
    @Override
    public boolean isClockSyncMode()
    {
        return isClockEnabled;
    }

    @Override
    public long getClockTime(){
        // Falls back to the local system time whenever no NTP clock is running.
        return (clock != null) ? clock.getTime() : System.currentTimeMillis();
    }

    /**
     * Returns true when sync is off. When sync is on, it returns true only if a clock exists and
     * reports itself updated; for example, sync on with a blank server gives false.
     */
    @Override
    public boolean isClockUpdated() {

        //if mode is disabled - return true
        return (!isClockSyncMode() || ((clock != null) && clock.isUpdated()));
    }

    @Override
    public NTPClock.ClockInfo getClockInfo()
    {
        // Null whenever sync is off or the clock failed to start.
        return (clock != null) ? clock.getClockInfo() : null;
    }

    @Override
    public NTPClock getClock() {
        return clock;
    }

    /**
     * initializes application services
     */
    protected void initServices()
    {
        // instantiating user service
        userService = new UserService(this);
    }

    /**
     * method which initialized storage directory
     *
     * @param storageRootDirectory
     */
    protected void initStorage(File storageRootDirectory)
    {
        // The directory is replaced on every call, but the cache manager is created and
        // initialized only on the first call. Later calls therefore do not re-init it against the
        // new directory.
        this.storageDirectory = storageRootDirectory;
        if(cacheManager == null) {
            cacheManager = createCacheManager();
            cacheManager.init(this);
        }
    }

    /**
     * initializes app information objects
     * @param info - app and device static information provider
     */
    protected void initInfo(IPlayerInfo info, boolean isMain, String eventLabel)
    {
        playerInfo = info;
        isMainProcess = isMain;
        processLabel = eventLabel;
        // Only the main process initializes the download and HDMI status trackers.
        if(isMain) {
            getPlayerStatus().getDownloadStatus().init(this);
            getPlayerStatus().getHdmiStatus().init(this);
        }
    }

    /**
     * Synchronized with the destroy and shutdown methods so that start and stop sequences do not
     * interleave. It can be called again after preference changes: existing managers are kept, and
     * each external service is started or stopped to match the current preferences.
     */
    @Override
    synchronized public void initScreenServices()
    {
        // initializing clock
        enableClock(sharedStore.isClockSyncMode());

        // initializing update thread manager
        if(updateManager == null) {
            // The update manager must exist before the init* helpers below, since they create and
            // shut down executors through it.
            updateManager = createThreadManager();
            updateManager.init(this);
        }

        // The report manager outlives destroyScreenServices; only shutdownAllServices clears it.
        if(reportManager == null) {
            reportManager = createReportManager();
            reportManager.init(this);
        }

        initExternalCamera();

        // Unlike the camera, TV control is stopped and rescheduled on every call, so each call
        // applies fresh volume, HDMI and frequency settings.
        initControlTv();

        initExternalCustomEventTransmitter();

        //init non existing remote events executor service
        initRemoteEventsTransmitter();
    }

    @Override
    synchronized public void destroyScreenServices()
    {
        if(updateManager != null)
        {
            updateManager.shutdown(this);
            updateManager = null;
            getLogger().info(this, "update manager is stopped");
        }

        shutdownExternalCamera();

        shutdownControlTv();

        shutdownExternalCustomEventTransmitter();
    }

    /**
     * stops services activity
     */
    @Override
    synchronized public void shutdownAllServices()
    {
        // Screen services stop first and the report manager second, and the logger is closed last
        // so that the shutdown messages above can still be written.
        destroyScreenServices();

        if(reportManager != null)
        {
            reportManager.shutdown(this);
            reportManager = null;
        }
        getLogger().info(this, "report manager is stopped");

        getLogger().close();
    }

    /**
     * starts or stops camera service if camera is enables
     */
    private void initExternalCamera() {

        // When the camera is enabled, an existing executor is kept unless the vendor changed. When
        // it is disabled, any running executor is stopped.
        if(sharedStore.isUseExternalCamera()) {

            //this will force camera to be recreated, if camera settings changed
            if(!Objects.equal(currentCameraVendor, sharedStore.getCameraVendor()) && cameraExecutorService != null && !cameraExecutorService.isShutdown()){
                updateManager.shutdownExecutor(cameraExecutorService, 0);
            }

            if (cameraExecutorService == null || cameraExecutorService.isShutdown()) {
                HTTPAudienceProvider audienceProvider = getAudienceProvider();

                // An unknown or null vendor yields no provider, so no executor is created.
                // currentCameraVendor has still been updated by getAudienceProvider.
                if (audienceProvider != null) {
                    cameraExecutorService = updateManager.createSingleThreadExecutor("camera", 1);
                    // First poll after 1000 ms, then 500 ms after each poll finishes; fixed delay
                    // means a slow poll never overlaps the next.
                    cameraExecutorService.scheduleWithFixedDelay(audienceProvider, 1000, 500, TimeUnit.MILLISECONDS);
                }
            }
        }
        else {
            if(cameraExecutorService != null && !cameraExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(cameraExecutorService, 0);
            }
        }
    }


    /**
     * starts or stops Tv control service if specified in the preferences
     */
    private void initControlTv() {

        // Any running TV-control executor is stopped unconditionally before the preference is
        // checked.
        if(controlTvExecutorService != null && !controlTvExecutorService.isShutdown()) {
            //stop TV control
            updateManager.shutdownExecutor(controlTvExecutorService, 0);
        }

        if (sharedStore.isControlTv()) {
            TvService tvService = getTvService();

            if(tvService != null)
            {
                // A negative configured volume means volume is left alone: -1 becomes absent,
                // while 30 stays Optional.of(30).
                Optional<Integer> volume = Optional.of(sharedStore.getControlTvVolumeLevel());
                if(volume.get() < 0)
                    volume = Optional.absent();

                TvSettingsSupervisorRunnable requestTask = new TvSettingsSupervisorRunnable(
                        tvService, volume, sharedStore.isControlTvEnsureHdmi1());

                controlTvExecutorService = updateManager.createSingleThreadExecutor("controlTv", 1);

                // Fixed-rate schedule: first check after 1 second, then every configured number of
                // seconds measured from the start of each run.
                controlTvExecutorService.scheduleAtFixedRate(
                        requestTask, 1, sharedStore.getControlTvCheckFrequency(), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * inits custom external event transmitter executor service
     */
    private void initExternalCustomEventTransmitter() {

        // Same keep-or-stop pattern as the camera, without the vendor-change check; it uses the
        // same 1000 ms initial delay and 500 ms fixed delay.
        if(sharedStore.isUseCustomExternalEventsTransmitter()) {

            if (customExternalEventTransmitterExecutorService == null || customExternalEventTransmitterExecutorService.isShutdown()) {
                CustomEventsProvider eventsProvider = new CustomEventsProvider();

                if (eventsProvider != null) {
                    customExternalEventTransmitterExecutorService = updateManager.createSingleThreadExecutor("customExternalEvents", 1);
                    customExternalEventTransmitterExecutorService.scheduleWithFixedDelay(eventsProvider, 1000, 500, TimeUnit.MILLISECONDS);
                }
            }
        }
        else {
            if(customExternalEventTransmitterExecutorService != null && !customExternalEventTransmitterExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(customExternalEventTransmitterExecutorService, 0);
            }
        }
    }

    /**
     * Only creates or stops the executor; tasks are scheduled by callers that obtain it through
     * getRemoteEventsExecutor.
     */
    private void initRemoteEventsTransmitter() {
        getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - start");
        if(sharedStore.isPrefUseRemoteEventsIntegration()) {
            if(remoteEventsExecutorService == null || remoteEventsExecutorService.isShutdown() ) {
                getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - init");
                remoteEventsExecutorService = updateManager.createSingleThreadExecutor("remoteEventsExecutor", 1);
            }
        } else {
            if (remoteEventsExecutorService != null && !remoteEventsExecutorService.isShutdown()) {
                getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - shutdown");
                updateManager.shutdownExecutor(remoteEventsExecutorService, 0);
            }
        }
    }

    /**
     * return audience provider instance by camera vendor
     */
    private HTTPAudienceProvider getAudienceProvider() {
        // Also records the vendor as a side effect. Matching is exact and case-sensitive. The null
        // check is needed because a switch on a null String throws NullPointerException.
        HTTPAudienceProvider result = null;
        currentCameraVendor = sharedStore.getCameraVendor();

        if(currentCameraVendor != null) {
            switch (currentCameraVendor) {
                case "Seemetrix":
                    result = new SeemetrixAudienceProvider();
                    break;
                case "TruMedia":
                    result = new TruMediaAudienceProvider();
                    break;
                default:
                    result = null;
            }
        }

        return result;
    }

    private TvService getTvService()
    {
        TvService result = null;

        // A null vendor is filtered out before the switch, which would throw NullPointerException
        // on null. Any unmatched vendor returns null, and initControlTv then schedules nothing.
        String currentTvVendor = sharedStore.getControlTvVendor();

        if(currentTvVendor == null) {
            result = null;
        }
        else {
            switch (currentTvVendor) {
                case "Samsung":
                    result = new SamsungTvService(sharedStore.getControlTvIp());
                    break;
                default:
                    result = null;
            }
        }

        return result;
    }

    private void shutdownExternalCamera() {

        // Acts only while the camera preference is still on and an executor exists; the stop
        // message is logged even if the executor was already shut down.
        if(sharedStore.isUseExternalCamera() && cameraExecutorService != null) {

            if(!cameraExecutorService.isShutdown()) {
                //stop policy for camera
                updateManager.shutdownExecutor(cameraExecutorService, 0);
            }

            getLogger().info(this, "camera service is stopped");
        }
    }

    private void shutdownControlTv() {

        // Same pattern as the camera shutdown, gated by the TV-control preference.
        if(sharedStore.isControlTv() && controlTvExecutorService != null) {

            if(!controlTvExecutorService.isShutdown()) {
                //stop TV control
                updateManager.shutdownExecutor(controlTvExecutorService, 0);
            }

            getLogger().info(this, "control TV service is stopped");
        }
    }

    private void shutdownExternalCustomEventTransmitter() {

        // Same pattern again, gated by the custom-events preference.
        if(sharedStore.isUseCustomExternalEventsTransmitter() && customExternalEventTransmitterExecutorService != null) {

            if(!customExternalEventTransmitterExecutorService.isShutdown()) {
                //stop policy for custom external event transmitter
                updateManager.shutdownExecutor(customExternalEventTransmitterExecutorService, 0);
            }

            getLogger().info(this, "custom external event transmitter service is stopped");
        }
    }

    /**
     * override this method to create thread manager
     */
    protected UpdateThreadManager createThreadManager() {
        // Factory hook; initScreenServices calls it once and then calls init on the result.
        return new UpdateThreadManager();
    }

    /**
     * override this method to create content cache manager specific to the platform
     */
    protected IContentCacheManager createCacheManager() { return new ContentCacheManager(); }

    /**
     * Factory hook used once by initScreenServices; the result is kept until shutdownAllServices.
     */
    protected AppReportManager createReportManager()
    {
        return new AppReportManager();
    }

    @Override
    public IContentCacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public IThreadManager getUpdateManager() {
        return updateManager;
    }

    @Override
    public ScheduledExecutorService getRemoteEventsExecutor()
    {
        // Recreates the executor when it is missing or shut down. If the remote-events preference
        // is off, nothing is created, so the result may be null or an already shut-down executor.
        if(remoteEventsExecutorService == null || remoteEventsExecutorService.isShutdown()) {
            initRemoteEventsTransmitter();
        }

        return remoteEventsExecutorService;
    }

    @Override
    public RemoteEventPropertiesStore getRemoteEventPropertiesStore() {
        // Built lazily from getCacheManager(), which is null until initStorage has run.
        if(remoteEventPropertiesStore == null) {
            remoteEventPropertiesStore = new RemoteEventPropertiesStore(this.getCacheManager(), this.getLogger());
        }
        return remoteEventPropertiesStore;
    }

    @Override
    public IReportManager getReportManager() {
        return reportManager;
    }

    @Override
    public boolean isReportingEnabled() {
        // Reporting stays off unless the environment configuration enables it.
        return appEnvConf.getBool("reporting.enabled", false);
    }

    @Override
    public int getReportInterval() {
        // The default is 600000 ms, which is 10 minutes; the Long is narrowed to int.
        return appEnvConf.getLong("reporting.interval", 600000L).intValue();
    }

    /**
     * returns configuration store
     */
    @Override
    public SharedStore getSharedStore() {
        return sharedStore;
    }

    @Override
    public boolean isOfflineIfCacheAvailable() {
        // Returns true either when offline use was requested explicitly or when the current time
        // falls outside the connectivity timespan.
        return offlineIfCacheAvailable || !isUpdateConnectivityEnabled();
    }

    /**
     * sets property to use content from cache if any (if enabled)
     * @param useCache - cache using policy
     */
    @Override
    public void setOfflineIfCacheAvailable(boolean useCache) {
        offlineIfCacheAvailable = useCache;
    }

    @Override
    public boolean isUpdateConnectivityEnabled() {

        return getSharedStore().getConnectivityTimespan().matchesCurrentTime();
    }

    /**
     * connection timeout in ms
     */
    @Override
    public int getConnectionTimeout()
    {
        // Fixed 40 seconds, not configurable.
        return 40000;
    }

    /**
     * read timeout in ms
     */
    @Override
    public int getReadTimeout()
    {
        // Fixed 60 seconds, not configurable.
        return 60000;
    }

    private String forceHttpsProtocol(String url)
    {
        return sharedStore.isSslEnabled() ? url.replace(HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX) : url;
    }

    /**
     * Rebuilds both cached URLs when none is cached yet or when the current configuration is no
     * longer equal to the last one; otherwise it reuses them. lastServerConfig is dereferenced
     * only when serverUrl is non-null, which happens only after it was assigned.
     */
    public String serverUrl()
    {
        ServerSettingModel sm = appEnvConf.getServerConfiguration();
        if(serverUrl == null || !lastServerConfig.equals(sm)) {
            lastServerConfig = sm;
            // type 3 is a custom server configuration
            serverUrl = (lastServerConfig
						 .getType() == 3) ?
                lastServerConfig.getCustomContentUrl() : appEnvConf.getString("signage.backend.app", "http://omniscreen.example");

            // Trailing-slash normalization lets callers append paths directly: "x" becomes "x/".
            if(!serverUrl.endsWith("/")) {
                serverUrl = serverUrl +"/";
            }

            // app server
            appServerUrl = appEnvConf.getString("signage.backend.app.ssl", "https://omniscreen.example");
            // A blank app-server setting falls back to the content server URL upgraded to https.
            if(StringUtils.isBlank(appServerUrl)) {
                appServerUrl = serverUrl.replace(HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX);
            }
            if(!appServerUrl.endsWith("/")) {
                appServerUrl = appServerUrl +"/";
            }
        }

        // The upgraded app-server URL is written back into the field. serverUrl keeps its stored
        // form and is upgraded only in the returned copy.
        appServerUrl = forceHttpsProtocol(appServerUrl);
        return  forceHttpsProtocol(serverUrl);
    }

    @Override
    public String staticMediaUrl()
    {
        // With SSL on, the SSL-specific key is read, falling back to the non-SSL value; the result
        // is normalized to end with "/".
        String url = appEnvConf.getString("static.media.server", "http://static.omniscreen.example/");
        if(sharedStore.isSslEnabled()) {
            url = appEnvConf.getString("static.media.server.ssl", url);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public String getServerUrl(String context)
    {
        // A null context returns the bare base URL.
        return (context != null) ? serverUrl() + context: serverUrl();
    }

    /**
     * returns full application service url
     * @param context
     */
    @Override
    public  String getAppServerUrl(String context)
    {
        // Called for its side effect of refreshing appServerUrl before that field is read.
        serverUrl();
        return (context != null) ? appServerUrl + context: appServerUrl;
    }

    @Override
    public String getScreenUrl(String key)
    {
        // For example, key "abc" gives the base URL followed by "PlayerBackend/screen/screen/abc";
        // the sibling getters below follow the same pattern.
        return serverUrl() + "PlayerBackend/screen/screen/" + key;
    }

    @Override
    public String getScreenPlaylistUrl(String key)
    {
        return serverUrl() + "PlayerBackend/screen/playlistItems/" + key;
    }

    @Override
    public String getCreativeUrl(String key)
    {
        return serverUrl() + "PlayerBackend/creative/get/" + key;
    }

    @Override
    public String getContentUrl(String key)
    {
        return serverUrl() + "PlayerBackend/creative/getcontent/" + key;
    }

    @Override
    public String getPlayerConfUrl(String key)
    {
        return serverUrl() + "PlayerBackend/playerConf/get/" + key;
    }

    @Override
    public String getMediaReportUrl()
    {
        String url = appEnvConf.getString("signage.backend.report", "http://collector.omniscreen.example");
        return forceHttpsProtocol(url);
    }

    @Override
    public String getMonitorReportUrl()
    {
        String url = appEnvConf.getString("signage.backend.monitor", "http://collector.omniscreen.example");
        return forceHttpsProtocol(url);
    }

    @Override
    public String getBugReportUrl()
    {
        return forceHttpsProtocol(appEnvConf.getString("signage.backend.bugreport", "https://reports.omniscreen.example"));
    }

    @Override
    public String getAnalyticsServerUrl()
    {
        ServerSettingModel sm = appEnvConf.getServerConfiguration();
        // For configuration type 3, the custom reports URL is used; unlike serverUrl, no trailing
        // slash is added here.
        String url = (sm.getType() == 3) ?
                sm.getCustomReportsUrl() : appEnvConf.getString("signage.backend.analytics", "http://omniscreen.example");
        return forceHttpsProtocol(url);
    }

    @Override
    public String getQueueServerUrl()
    {
        String url = appEnvConf.getString("signage.queue.server", "https://queue.acmeplay.example");
        return forceHttpsProtocol(url);
    }

    @Override
    public String getSafeMessage(String text)
    {
        // Replaces each regex match with "signage" and passes null through; replaceAll treats the
        // pattern as a regular expression.
        return (text != null)? text.replaceAll(
                "(acmeplay)|(203.0.113.10)|(203.0.113.11)", "signage") : null;
    }

    @Override
    public PlayerStatus getPlayerStatus()
    {
        return playerStatus;
    }

    protected void setPlayerStatus(PlayerStatus status)
    {
        playerStatus = status;
    }

    @Override
    public IPlayerInfo getPlayerInfo()
    {
        return playerInfo;
    }

    @Override
    public boolean isMainProcess()
    {
        return isMainProcess;
    }

    @Override
    public String getProcessLabel()
    {
        return processLabel;
    }
    /**
     * interval for screen synchronization in ms
     */
    @Override
    public int getScreenUpdateInterval()
    {
        // Converts minutes to milliseconds: 5 gives 300000. The product is cast to int.
        return (int)(getSharedStore().getScreenSyncFrequency() * 60 * 1000);
    }

    /**
     * interval for queue synchronization in ms
     */
    @Override
    public long getQueueUpdateIntervalMs()
    {
        return getSharedStore().getQueueSyncFrequencyMs();
    }

    @Override
    public File getStorageDirectory()
    {
        return storageDirectory;
    }

    @Override
    public File getCacheDirectory()
    {
        // Derived from storageDirectory on each call, so it follows any later initStorage.
        return new File(storageDirectory, "cache");
    }

    @Override
    public IEnvConf getEnvConf()
    {
        return appEnvConf;
    }

    @Override
    public String getFetchKey(int [] data)
    {
        // Computed once and cached, so later calls ignore their data argument. Each base64-decoded
        // byte is masked to 0..255 and XORed with data[i % data.length], cycling through data; for
        // example, byte -1 becomes 255, and XOR with 3 gives 252.
        if(fkey == null) {
            String key = getEnvConf().getConfString("FKEY", null);
            byte[] keyData = Strings.base64Decode(key);
            char[] result = new char[keyData.length];
            for(int i = 0; i < result.length; ++i) {
                int r = keyData[i];
                r &= 0xff;
                result[i] = (char)(r ^ data[i%data.length]);
            }
            fkey = new String(result);
        }

        return fkey;
    }

    @Override
    public IPropertyStore getPlayerStore()
    {
        return runtimeStore;
    }

    /**
     * extracts resource to the specified path
     */
    @Override
    public  void extractResource(String resourcePath, File toFile) throws IOException
    {
        // getResource is supplied elsewhere. A null stream becomes an IOException, and close
        // failures in the finally block are printed rather than thrown.
        InputStream in = getResource(resourcePath);
        try {
            if(in != null) {
                FileUtils.copyInputStreamToFile(in, toFile);
            }
            else {
                throw new IOException("resource " + resourcePath + " does not exist");
            }
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * returns user service instance
     */
    @Override
    public UserService getUserService() { return userService; }

    /**
     * returns platform specific access service
     */
    @Override
    public IAccessService getAccessService() { return accessService; }

    /**
     * creates app specific service for content
     */
    @Override
    public AppContentService createAppContentService() { return new AppContentService(this); }

    /**
     * creates platform specific file logger
     * override this method for specific implementations should it be required
     */
    protected ILogger createFileLogger(File baseDirectory, SharedStore configuration, boolean instantFlush,
                                       String fileNamePrefix)
    {
        // Log size, file count and debug level come from the shared store; flush mode and file
        // prefix come from the caller.
        return new FileLogger(new File(baseDirectory, FILE_LOGGER_DIRECTORY),
                configuration.isLogDebug(),
                configuration.getLogTotalSize(),
                configuration.getLogFilesCount(), instantFlush, fileNamePrefix);
    }

    /**
     * handles unexpected error (stores it in the player logs, displays it to the user if notifications are on)
     *
     * @param parentView optional parent view which could be used to display alert
     * @param message custom message
     * @param ex unexpected exception
     */
    @Override
    public void reportUnexpectedError(IView parentView, String message, Throwable ex)
    {
        // The whole body is guarded: any failure while reporting is sent to the logger's wtf
        // method, so this method does not throw.
        try {
            logError(message, ex);

            if (getSharedStore().isNotifyOn()) {
                // red message color
                displaySystemMessage(parentView, message + " /" + ex + "/", -65536);
            }

            // writing error to the unexpected errors log
            final boolean append = true;

            // mkdirs creates missing parent directories and is harmless if they already exist.
            File logsDir = new File(storageDirectory, FILE_LOGGER_DIRECTORY);
            logsDir.mkdirs();

            File errorLog = new File(logsDir, "unexpected.log");

            StringWriter exWriter = new StringWriter();
            exWriter.write("[");
            // The "hh" pattern gives a 12-hour hour with no AM/PM marker.
            exWriter.write(FastDateFormat.getInstance("dd/MM/yy hh:mm:ss.SSS").format(new Date()));
            exWriter.write("] ");
            exWriter.write(message);
            exWriter.write('\n');

            // The full stack trace follows the timestamped message line in the same buffer.
            ex.printStackTrace(new PrintWriter(exWriter));

            boolean truncate = false;
            if (errorLog.exists()) {
                // Once the log exceeds 131072 bytes (128 KiB), the file is reopened without
                // append, so this entry replaces the old contents; otherwise the entry is
                // appended.
                truncate = errorLog.length() > 131072;
            }

            try (FileWriter writer = new FileWriter(errorLog, truncate ? !append : append)) {
                writer.write(exWriter.toString());
            }
        }
        catch (Throwable t) {
            getLogger().wtf(this, message, t);
        }
    }

    @Override
    public String getUserAgentString()
    {
        // Built once and cached; the format is name/version (os;osVersion) type brand. The leading
        // name depends on the brandless setting, and getPlayerInfo must already be set by
        // initInfo.
        if(uaString == null) {
            IPlayerInfo info = getPlayerInfo();
            StringBuilder uaStr = new StringBuilder();
            if (getEnvConf().isBrandless()) {
                uaStr.append("Omniscreen");
            } else {
                uaStr.append("Acmeplay");
            }
            uaStr.append('/');
            uaStr.append(info.getPlayerVersion());
            uaStr.append(" (");
            uaStr.append(info.getOsName());
            uaStr.append(';');
            uaStr.append(info.getOsVersion());
            uaStr.append(") ");
            uaStr.append(info.getPlayerType());
            uaStr.append(' ');
            uaStr.append(info.getPlayerBrand());

            uaString = uaStr.toString();
        }

        return uaString;
    }
}
