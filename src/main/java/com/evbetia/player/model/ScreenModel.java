/*
 * Keeps one screen's playlist current: a nested HTTP update handler downloads the screen's JSON,
 * the content is parsed into a PlaylistModel, and that model replaces the current playlist once
 * its elements have loaded. onLoadSuccess stores the raw content and calls
 * onScreenDataLoadComplete. That method either skips an unmodified playlist or sets up the new one
 * and either completes at once or starts a polling thread, playlistReadyWait. The polling thread
 * reports progress, can start playback early from start items, can wait for clock sync, and ends
 * in dispatchLoadComplete. The playlist references, loadContent, isLoadingElements and
 * playlistWaitThread are shared across threads under playlistWaitSync, and endLoading resets them
 * after every attempt. An offline-if-cache mode forced for the first round is undone by
 * restoreOfflineFirstRound.
 */
package com.evbetia.player.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.status.download.DownloadState;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.item.GsonPlaylistItemAdapter;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.propstore.ClicksPropService;
import com.evbetia.player.model.propstore.ScreenPropService;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.CleanableRunnable;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.TimeProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class ScreenModel extends ModelElement<ScreenModel>
{
    public static Gson SCREEN_GSON;

    static
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.registerTypeAdapter(PlaylistItem.class, new GsonPlaylistItemAdapter());
        SCREEN_GSON = gsonBuilder.create();
    }

    private static final String THREAD_NAME_SCR_RETRY_WAIT = "ScreenModelRetryWait";
    private static final String THREAD_NAME_SCR_WAIT = "ScreenModelWait";
    /**
     * Placeholder that transformText replaces with this screen's key.
     */
    private static final String SCREEN_KEY_TEMPLATE = "${runtime.screenKey}";
    /**
     * Poll period in milliseconds for background progress polling, retry polling and the
     * clock-sync wait.
     */
    private static final long BACKGROUND_POLL_INTERVAL = 5000L;
    /**
     * Cache entries for screen content are named with this prefix plus the screen key, e.g.
     * "screen.lobby".
     */
    public static final String CACHE_NAME_PREFIX = "screen.";

    private String screenKey;
    private PlaylistModel playlist = new PlaylistModel();
    /**
     * Holds the parsed playlist while it loads, so that terminate can stop it; endLoading and
     * terminate set it back to null.
     */
    private PlaylistModel loadingPlaylist = null;
    /**
     * Raw JSON of the update in progress; null when no load is running.
     */
    private String loadContent = null;
    /**
     * Content that was cached before the first download, read in performUpdate and compared with
     * loadContent to decide whether download timing is recorded.
     */
    private String oldLoadContent = null;
    private String contentParamsName;
    private String contentParamsKey;
    /**
     * Non-null only during a first load with start-on-slide-ready and start items present. While
     * it is set, the full playlist's preload and init are deferred until a start item is ready or
     * all start items finish.
     */
    private volatile List<PlaylistItem<?>> partialStartItems;
    /**
     * Entries shown as loading progress. It is replaced whole, never edited in place, so readers
     * on other threads see either the old list or the new one.
     */
    private volatile List<ModelLoadInfo> loadingElementsList;
    private volatile boolean isLoadingElements = false;    //set while a playlist update is loading
    private volatile boolean isFirstLoad = true;           //used to identify first time downloads in the situation when we start from scratch
    private volatile boolean isUpdatingProgress = false;   //used for dispatch polling control and interrupting progress dispatch
    /**
     * Set from the constructor's cachedOnly flag; cleared by restoreOfflineFirstRound.
     */
    private volatile boolean firstRoundFromCache = false;
    private volatile boolean startFromCache = false;
    /**
     * Offline-if-cache setting from before the constructor forced it on, so that
     * restoreOfflineFirstRound can put it back.
     */
    private volatile boolean initialCacheOffline = false;
    /**
     * Latches true once a start item can play, which stops further progress dispatch and hides the
     * loading view.
     */
    private volatile boolean partialPlayReady = false;
    /**
     * Start time of the current download; while it is not positive, updateDownloadStatus records
     * nothing.
     */
    private long downloadStart = -1;
    /**
     * Start time of a background retry of failed downloads, -1 when none is running.
     */
    private long retryStart = -1;
    private IPlayerConfListener confUpdateListener;
    private FontManager fontManager = new FontManager();
    private final Map<String, ValueTree> contentParameters = new HashMap<>();
    private ScreenPropService screenPropService;
    private ClicksPropService clicksPropService;
    private ContentChangeDispatcher contentChangeDispatcher;

    /**
     * Adds headers from both the property service and the change dispatcher to each screen
     * request, lets both read the response headers, and returns false in every case.
     */
    IHttpConnHandler screenConnectionHandler = new IHttpConnHandler()
    {
        public void initConnection(HttpURLConnection connection) throws IOException
        {
            screenPropService.addScreenHeaders(connection);
            contentChangeDispatcher.addScreenHeaders(connection);
        }

        public boolean onResponse(HttpURLConnection connection) throws IOException
        {
            screenPropService.processScreenHeaders(connection);
            contentChangeDispatcher.processScreenHeaders(connection);
            return false;
        }
    };

    /**
     * The current polling or retry thread. It is kept so terminate can interrupt it, and it is
     * cleared by endLoading or by the retry thread itself.
     */
    private Thread playlistWaitThread = null;
    /**
     * Lock for the shared loading state. onScreenDataLoadComplete takes it before the ScreenModel
     * monitor, and restoreOfflineFirstRound takes only the monitor.
     */
    private Object playlistWaitSync = new Object();

    public ScreenModel(IAppContext appContext, String key, boolean cachedOnly)
    {
        super(appContext);
        this.screenKey = key;

        // A cached-only start makes the first round run in offline-if-cache mode.
        firstRoundFromCache = cachedOnly;

        // Context exposed to content under "@screen". It holds the key twice, as "key" and
        // "screenKey", plus the player id, and the property services share the same map.
        ValueTree screenContext = new ValueTree();
        screenContext.createChild("key").setValue(key);
        screenContext.createChild("screenKey").setValue(key);
        screenContext.createChild("playerId").setValue(appContext.getPlayerInfo().getPlayerId());
        contentParameters.put("@screen", screenContext);

        SharedStore sharedStore = appContext.getSharedStore();
        contentParamsName = sharedStore.getContentParamsName();
        contentParamsKey = sharedStore.getContentParamsKey();

        screenPropService = new ScreenPropService(appContext, screenKey, contentParamsName, contentParamsKey, contentParameters);
        clicksPropService = new ClicksPropService(appContext, screenKey, contentParameters);
        contentChangeDispatcher = new ContentChangeDispatcher(this);

        initialCacheOffline = appContext.isOfflineIfCacheAvailable();
        startFromCache = appContext.getSharedStore().isStartFromCache();

        // Forces offline-if-cache for the first round so cached content is used. The first
        // completed or failed round undoes this through restoreOfflineFirstRound.
        if (firstRoundFromCache || startFromCache)
        {
            appContext.setOfflineIfCacheAvailable(true);
            if (isLogDebug())
            {
                logDebug("setting offline cache mode for first round");
            }
        }

        int updateInterval = appContext.getScreenUpdateInterval();
        // An interval of 0 means the screen is loaded once and not refreshed.
        if (appContext.getSharedStore().isWorkingOffline())
        {
            updateInterval = 0; // work once, without update
        }
        IUpdateHandler<ScreenModel> updateHandler = new ScreenUpdateHandler();

        // Test flags override the configured interval, including the offline zero.
        if (AppContext.TEST_FORCE_RELOAD_SCREEN || AppContext.TEST_FORCE_UPDATE_SCREEN)
        {
            updateInterval = AppContext.TEST_FORCE_UPDATE_INTERVAL;
        }
        updateHandler.setUpdateInterval(updateInterval);

        setUpdateHandler(updateHandler);
    }

    /**
     * Builds a snapshot from downloadStart and the state and lets the playlist fill in file
     * counts. It saves the snapshot to the player status. COMPLETE also stamps the end time, and a
     * running retry adds its start.
     */
    private void updateDownloadStatus(PlaylistModel playlist, DownloadState downloadState)
    {
        if (downloadStart > 0)
        {
            DownloadStatusSnapshot snapshot = new DownloadStatusSnapshot(downloadStart, downloadState);
            if (DownloadState.COMPLETE.equals(downloadState))
            {
                snapshot.setLoadingEnd(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
            }

            if (retryStart > 0)
            {
                snapshot.setRetryStart(retryStart);
            }

            playlist.getDownloadStatus(snapshot);
            appContext.getPlayerStatus().getDownloadStatus().saveDownloadStatus(snapshot);

            logDebug("updateDownloadStatus: " + downloadState.getName() + ": " + snapshot.getDownloadedFiles() + "/" + snapshot.getTotalFiles());
        }
    }

    /**
     * Parses loadContent and decides between skipping, finishing at once, or polling in the
     * background. A failure to parse or a missing main playlist key restores offline mode and
     * throws UpdateException, and the caller then runs endLoading.
     */
    private void onScreenDataLoadComplete() throws UpdateException
    {
        PlayerStatus playerStatus = appContext.getPlayerStatus();
        playerStatus.setScreenLastChangeTime();

        // Gson returns null for null or empty input, which lands in the error branch below.
        PlaylistModel newPlaylist = SCREEN_GSON.fromJson(loadContent, PlaylistModel.class);
        if (newPlaylist == null)
        {
            playerStatus.setScreenName(screenKey + " (update error)");
            restoreOfflineFirstRound(); //errors are allowed with cache
            throw new UpdateException("Error updating screen '" + screenKey + "'");
        }

        if (newPlaylist.getMainPlaylistKey() == null)
        {
            playerStatus.setScreenName(screenKey + " (error: no playlist)");
            restoreOfflineFirstRound(); //errors are allowed with cache
            throw new UpdateException("No such screen or playlist is empty: '" + screenKey + "'");
        }

        playerStatus.setScreenName(screenKey);

        if (isLogDebug())
        {
            logDebug("loadComplete, main playlist size " + newPlaylist.getMainPlaylistItems().size() + ", total playlists size " +
                    newPlaylist.getPlaylists().size());
        }

        // Publishing loadingPlaylist under both locks lets terminate, which holds
        // playlistWaitSync, see it and stop it.
        synchronized (playlistWaitSync)
        {
            synchronized (ScreenModel.this)
            {
                loadingPlaylist = newPlaylist;
            }
        }

        // An unmodified playlist is kept as is, but a configuration change may still arrive with
        // it. An empty playlist list always counts as modified, so it is reloaded.
        if (!newPlaylist.modified(playlist) && newPlaylist.getPlaylists().size() != 0 && !AppContext.TEST_FORCE_RELOAD_SCREEN)
        {
            restoreOfflineFirstRound(); //errors are allowed with cache
            if (isLogDebug())
            {
                logDebug("loadComplete playlist not modified, skip");
            }
            applyPlayerConfiguration(newPlaylist);
            endLoading();
        }
        else
        {
            if (isLogDebug())
            {
                logDebug("loadComplete playlist modified, updating");
            }

            // Download timing is recorded for every later load, and for a first load only if the
            // content differs from what was cached. Example: on a first start with cached content
            // equal to the download, downloadStart stays -1 and no download status is saved.
            if (!isFirstLoad || ObjectUtils.notEqual(oldLoadContent, loadContent))
            {
                downloadStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
            }

            // The old playlist stops updating, and the new one takes over state from it before
            // being wired to this screen.
            playlist.deactivateUpdate();
            newPlaylist.mergeFromOld(playlist);
            newPlaylist.setupPlaylist(this);

            if (!isFirstLoad())
            {
                if (appContext.getSharedStore().isRetryFailedDownloads())
                {
                    newPlaylist.resetFailedDownloads();
                }
            }

            // On a first load with start-on-slide-ready, only the start items are preloaded and
            // initialized. The polling thread watches them through partialStartItems.
            if (isFirstLoad() && appContext.getSharedStore().isStartOnSlideReady())
            {
                List<PlaylistItem<?>> startItems = newPlaylist.getStartItems();
                if (startItems != null)
                {
                    if (isLogDebug())
                    {
                        logDebug("initializing " + startItems.size() + " start items ");
                    }

                    for (PlaylistItem<?> startItem : startItems)
                    {
                        if (isLogDebug())
                        {
                            logDebug("initializing " + startItem + " " + startItem.getCreativeLabel() + " " +
                                    startItem.getCreativeKey());
                        }

                        startItem.preload(0);
                        startItem.init(0);
                    }

                    partialStartItems = startItems;
                }
            }

            // Without partial start, the whole playlist begins loading now.
            if (partialStartItems == null)
            {
                newPlaylist.preload(0);
                newPlaylist.init(0);
            }

            updateDownloadStatus(newPlaylist, DownloadState.DOWNLOADING);

            // If every element is already loaded, for example all from cache, completion runs on
            // this thread. Otherwise a polling thread waits for it.
            if (newPlaylist.isLoadingElementsFinished())
            {
                logDebug("playlist is ready on screen data complete, dispatching complete");
                dispatchLoadComplete(newPlaylist);
            }
            else
            {
                logDebug("playlist is not ready, launching progress polling");
                // The thread is created under the lock so terminate can interrupt it. It is
                // started after the lock is released.
                synchronized (playlistWaitSync)
                {
                    playlistWaitThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            playlistReadyWait(newPlaylist);
                        }
                    }, THREAD_NAME_SCR_WAIT);
                }

                playlistWaitThread.start();
            }

        }
    }

    /**
     * Resets all per-load state, whether the load succeeded, failed or was cancelled. isFirstLoad
     * becomes false after the first attempt even when that attempt failed.
     */
    private void endLoading()
    {
        logDebug("endLoading");
        synchronized (playlistWaitSync)
        {
            loadContent = null;
            loadingElementsList = null;
            loadingPlaylist = null;
            isFirstLoad = false;
            isLoadingElements = false;
            partialStartItems = null;
            AppContext.TEST_IS_FIRST_LOAD = false;

            playlistWaitThread = null;
        }
    }

    /**
     * Runs its body at most once: it clears both first-round flags and restores the saved
     * offline-if-cache setting.
     */
    private synchronized void restoreOfflineFirstRound()
    {
        if (firstRoundFromCache || startFromCache)
        {
            firstRoundFromCache = false;
            startFromCache = false;
            appContext.setOfflineIfCacheAvailable(initialCacheOffline);

            if (isLogDebug())
            {
                logDebug("restore cached mode after first round");
            }
        }
    }

    /**
     * Cleans the cache and restores offline mode, then captures the playlist being replaced. If
     * the configuration listener takes over, the new playlist is not installed and loading simply
     * ends. Otherwise the LOAD_COMPLETE update installs it in run, and clean ends loading and
     * notifies the old playlist.
     */
    private void dispatchLoadComplete(final PlaylistModel newPlaylist) throws UpdateException
    {
        onPlaylistLoadFinished(newPlaylist);
        restoreOfflineFirstRound();

        final PlaylistModel oldPlaylist;
        synchronized (playlistWaitSync)
        {
            oldPlaylist = playlist;
            isLoadingElements = false;
        }

        if (!applyPlayerConfiguration(newPlaylist))
        {
            dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE, new CleanableRunnable()
            {
                @Override
                public void clean()
                {
                    endLoading();

                    logDebug("displatchLoadComplete  - update playlist");
                    dispatchPlaylistLoadComplete(oldPlaylist, newPlaylist);
                }

                @Override
                public void run()
                {
                    synchronized (playlistWaitSync)
                    {
                        playlist = newPlaylist;
                    }
                }
            });

        }
        else
        {
            logDebug("skip screen load complete, configuration applied");
            endLoading();
        }
    }

    /**
     * The LOAD_COMPLETE event is dispatched on the outgoing playlist and carries the new one.
     */
    private void dispatchPlaylistLoadComplete(PlaylistModel currentPlaylist, PlaylistModel newPlaylist)
    {
        EventsHandler.getInstance().setScreenModel(this);
        SocialAudit.setSocialAuditItems(newPlaylist.getSocialAuditItems());
        updateDownloadStatus(newPlaylist, DownloadState.COMPLETE);
        ModelUpdateInfo<PlaylistModel> updateInfo = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_COMPLETE,
                newPlaylist);

        currentPlaylist.dispatchUpdate(updateInfo);
    }

    private void onPlaylistLoadFinished(PlaylistModel newPlaylist)
    {
        cleanCache(newPlaylist);
        fontManager.clean();
    }

    /**
     * Marks the status, the model and every main playlist item as accessed. On later rounds it
     * then asks the cache manager to clean using a cutoff taken before the marking. Nothing is
     * cleaned on the first load or during a cached first round.
     */
    private void cleanCache(PlaylistModel playlist)
    {
        if (appContext.getCacheManager().shouldCleanupCache())
        {
            long beforeAccessed = TimeProvider.currentTimeMillis();

            appContext.getPlayerStatus().getDownloadStatus().markAccessed();

            markAccessed();
            for (PlaylistItem<?> item : playlist.getMainPlaylistItems())
            {
                item.markAccessed();
            }

            if (!isFirstLoad() && !firstRoundFromCache)
            {
                appContext.getCacheManager().cleanCacheDir(beforeAccessed);
            }
        }
    }


    /**
     * Never returns null; it returns an empty list when nothing is loading.
     */
    public List<ModelLoadInfo> getLoadingElementList()
    {
        return loadingElementsList != null ? loadingElementsList : Collections.<ModelLoadInfo>emptyList();
    }

    /**
     * Whether the loading elements dialogs are hidden
     */
    public boolean isHideLoading()
    {
        // The loading view is shown only during a first, network-backed load before partial play
        // starts.
        return !isFirstLoad || firstRoundFromCache || partialPlayReady;
    }

    /**
     * Runs only during a first, network-backed load without partial play. isUpdatingProgress
     * blocks a new round until clean() of the previous LOAD_PROGRESS clears it. The list combines
     * this model's loading entries with the playlist's and is dispatched only when it differs from
     * the last one; otherwise the flag is cleared at once.
     */
    private void dispatchLoadProgress(PlaylistModel newPlaylist)
    {
        if (!isUpdatingProgress && isFirstLoad && !firstRoundFromCache && !partialPlayReady)
        {
            if (isLogDebug())
            {
                logDebug("playlist load polling: set isUpdatingProgress=true");
            }

            isUpdatingProgress = true;

            List<ModelLoadInfo> loadingList = CollectionsUtil.newArrayList();
            getLoadingElements(loadingList);
            newPlaylist.getLoadingElements(loadingList);

            boolean loadingChanged = true;
            if (loadingElementsList != null)
            {
                loadingChanged = !loadingElementsList.equals(loadingList);
            }

            if (loadingChanged)
            {
                loadingElementsList = loadingList;

                if (isLogDebug())
                {
                    logDebug("playlist load polling: dispatching LOAD_PROGRESS " + loadingElementsList.size());
                }

                dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS,
                        new CleanableRunnable()
                        {
                            @Override
                            public void clean()
                            {
                                isUpdatingProgress = false;
                                if (isLogTrace())
                                {
                                    logTrace("playlist load polling: LOAD_PROGRESS -> clean(), set isUpdatingProgress=false");
                                }
                            }

                            @Override
                            public void run()
                            {
                                if (isLogTrace())
                                {
                                    logTrace("playlist load polling: LOAD_PROGRESS -> run()");
                                }
                            }
                        });
            }
            else
            {
                isUpdatingProgress = false;
                if (isLogDebug())
                {
                    logDebug("playlist load polling: not changed");
                }
            }
            if (isLogDebug())
            {
                logDebug("playlist load polling: finished progress update");
            }
        }
        else
        {
            if (isLogDebug())
            {
                logDebug("playlist load polling: skip progress update " +
                        String.format("loadSize:=%s, isUpdatingProgress=%s, isFirstLoad=%s, firstRoundFromCache=%s, partialPlayReady=%s",
                                (loadingElementsList != null ? loadingElementsList.size() : "none"),
                                isUpdatingProgress, isFirstLoad, firstRoundFromCache, partialPlayReady));
            }
        }
    }

    /**
     * True as soon as any one start item is both loaded and allowed to play; false when there are
     * no start items.
     */
    private boolean isPartialLoadReadyToPlay()
    {
        if (partialStartItems != null)
        {
            if (isLogDebug())
            {
                logDebug("isPartialLoadReadyToPlay: checking " + partialStartItems.size() + " partialStartItems");
            }

            for (PlaylistItem<?> startItem : partialStartItems)
            {
                if (isLogDebug())
                {
                    logDebug("isPartialLoadReadyToPlay: startItem " + startItem + " isLoadComplete=" + startItem.isLoadComplete()
                            + " isAllowedToPlay " + startItem.isAllowedToPlay());
                }

                if (startItem.isLoadComplete() && startItem.isAllowedToPlay())
                {
                    if (isLogDebug())
                    {
                        logDebug("isPartialLoadReadyToPlay: startItem " + startItem + " is ready");
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only when every start item has finished loading, so an empty list gives true; a null
     * list gives false.
     */
    private boolean isAllPartialLoadFinished()
    {
        if (partialStartItems != null)
        {
            for (PlaylistItem<?> startItem : partialStartItems)
            {
                if (!startItem.isLoadingElementsFinished())
                {
                    if (isLogDebug())
                    {
                        logDebug("isAllPartialLoadFinished: startItem " + startItem + " is not finished yet");
                    }

                    return false;
                }
            }

            if (isLogDebug())
            {
                logDebug("isAllPartialLoadFinished: all items are finished");
            }

            return true;
        }

        return false;
    }

    /**
     * Polls until the playlist finishes, the thread is interrupted or the model is terminated.
     * Outside the first load it polls every 5000 ms. On a first network load without partial start
     * it polls every 500 ms, and otherwise every 100 ms. On a first network load, the tenth poll
     * switches to 1000 ms, so nine 500 ms waits come before the slower rate. A cached first round
     * keeps 100 ms throughout.
     */
    private void playlistReadyWait(PlaylistModel newPlaylist)
    {
        try
        {
            long pollInterval = BACKGROUND_POLL_INTERVAL;
            if (isFirstLoad)
            {
                pollInterval = (!firstRoundFromCache && partialStartItems == null) ? 500 : 100;
            }

            int pollCount = 0;
            if (isLogTrace() && AppContext.logger().isViewTraceEnabled())
            {
                logDebug("polling load progress");
            }

            boolean isAllPartialLoadFinished = false;
            while (!newPlaylist.isLoadingElementsFinished() && !Thread.currentThread().isInterrupted() && !isTerminated())
            {
                pollCount++;

                if (isFirstLoad)
                {
                    if (pollCount == 10 && !firstRoundFromCache)
                    {
                        pollInterval = 1000L;
                    }

                    dispatchLoadProgress(newPlaylist);

                    // Checks partial start only until a start item is ready or all have finished.
                    // Either event then starts loading the full playlist.
                    if (partialStartItems != null && !partialPlayReady && !isAllPartialLoadFinished)
                    {
                        isAllPartialLoadFinished = isAllPartialLoadFinished();
                        partialPlayReady = isPartialLoadReadyToPlay();
                        if (partialPlayReady)
                        {
                            logDebug("playlist load polling: start slide is ready, starting partial play and load rest in background");
                            if (isFirstLoad)
                            {
                                dispatchNotification("Start on slide ready: starting loaded slide and continue load in background");
                            }

                            // Playback starts early by sending LOAD_COMPLETE to the current
                            // playlist with the still-loading new one, while the loop goes on
                            // polling for the rest.
                            ModelUpdateInfo<PlaylistModel> updateInfo = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_COMPLETE, newPlaylist);
                            playlist.dispatchUpdate(updateInfo);
                        }

                        if (isAllPartialLoadFinished || partialPlayReady)
                        {
                            logDebug("playlist load polling: start slides load is finished, initializing the playlist");
                            newPlaylist.preload(0);
                            newPlaylist.init(0);
                        }
                    }
                }

                logLoadingQueue(newPlaylist);

                try
                {
                    updateDownloadStatus(newPlaylist, DownloadState.DOWNLOADING);
                    Thread.sleep(pollInterval);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag so the loop condition ends polling.
                    Thread.currentThread().interrupt();
                }
            }

            // A cancelled wait ends loading without installing the new playlist.
            if (Thread.currentThread().isInterrupted() || isTerminated())
            {
                logDebug("WAIT_LOOP: loop canceled");
                restoreOfflineFirstRound();
                endLoading();
            }
            else
            {
                if (isFirstLoad && !firstRoundFromCache)
                {
                    dispatchLoadProgress(newPlaylist);
                }

                // May block here on a first load until the clock is synchronized; an interrupt
                // during that wait reaches the outer catch.
                updateSyncClock(BACKGROUND_POLL_INTERVAL);

                logDebug("playlist load polling: playlist ready, dispatching complete");
                try
                {
                    dispatchLoadComplete(newPlaylist);
                }
                catch (UpdateException e)
                {
                    restoreOfflineFirstRound(); //errors are allowed with cache
                    logError("error updating pending content", e);
                }
            }
        }
        catch (Exception e)
        {
            // Any other error is reported as a failure of the update handler, and the loading
            // state is reset.
            restoreOfflineFirstRound(); //errors are allowed with cache
            getUpdateHandler().dispatchFailure("Error loading screen playlist", e);
            endLoading();
        }
    }

    private void logLoadingQueue(PlaylistModel playlist)
    {
    }

    /**
     * Waits only on a first load with clock sync mode on, the clock not yet updated, and
     * clock-sync wait enabled. It replaces the progress list with one entry and re-dispatches it
     * whenever the clock's last error message changes. It throws if there is no clock, and an
     * interrupted sleep throws InterruptedException to the caller.
     */
    private void updateSyncClock(long pollInterval) throws Exception
    {
        if (isFirstLoad && appContext.isClockSyncMode() && !appContext.isClockUpdated() && appContext.getSharedStore().isClockSyncWait())
        {
            NTPClock clock = appContext.getClock();
            if (clock == null)
            {
                throw new Exception("Clock initialization has failed");
            }

            String loadingLabel = "Waiting for clock server...";
            final ModelLoadInfo loadInfo = createLoadInfo(loadingLabel);
            dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

            while (!appContext.isClockUpdated() && !Thread.currentThread().isInterrupted())
            {
                Throwable clockError = clock.getLastError();
                if (clockError != null)
                {
                    String errLabel = "Waiting for clock (" + (clockError.getMessage() != null ? clockError.getMessage() : clockError
                            .getClass().getSimpleName()) + ")";
                    if (!errLabel.equals(loadingLabel))
                    {
                        loadingLabel = errLabel;
                        loadInfo.label = loadingLabel;

                        dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);
                    }
                }

                Thread.sleep(pollInterval);
                logDebug("waiting for clock server");
            }
        }
    }

    /**
     * Returns clock time
     */
    public long getClockTime()
    {
        return appContext.getClockTime();
    }

    /**
     * True from the moment a download starts loading or retrying until endLoading,
     * dispatchLoadComplete or the retry thread clears it.
     */
    public boolean isLoadingElements()
    {
        return isLoadingElements;
    }

    public boolean isFirstLoad()
    {
        return isFirstLoad;
    }

    /**
     * Interrupts any polling or retry thread and terminates both the current and the loading
     * playlist, under the same lock the loaders use.
     */
    public void terminate()
    {
        super.terminate();

        synchronized (playlistWaitSync)
        {
            if (playlistWaitThread != null)
            {
                playlistWaitThread.interrupt();
            }

            if (playlist != null)
            {
                playlist.terminate();
            }

            if (loadingPlaylist != null)
            {
                loadingPlaylist.terminate();
                loadingPlaylist = null;
            }

            HttpBinaryUpdateHandler.terminateReferences();

            isLoadingElements = false;
        }
    }

    public PlaylistModel getPlaylist()
    {
        return playlist;
    }

    public String getKey()
    {
        return screenKey;
    }

    public String getDisplayName()
    {
        return "Screen";
    }

    public FontManager getFontManager()
    {
        return fontManager;
    }

    public Map<String, ValueTree> getContentParameters()
    {
        return contentParameters;
    }

    /**
     * Returns true only when a changed configuration is downloaded and applied with real changes
     * and the listener's onUpdate returns true. Download or parse errors become warnings and
     * return false. An unchanged configuration only refreshes its cache timestamp. Without a
     * confKey, any current configuration is reset. Example: confKey "abc" is cached under
     * "playerconf.abc".
     */
    private boolean applyPlayerConfiguration(PlaylistModel newPlaylist)
    {
        PlayerConfiguration configuration = new PlayerConfiguration(appContext);

        if (!StringUtils.isEmpty(newPlaylist.confKey))
        {
            PlayerConfInfo newConfInfo = new PlayerConfInfo(newPlaylist.confKey, null, newPlaylist.confModified);
            String cacheKey = "playerconf." + newPlaylist.confKey;
            IContentCacheManager cacheManager = appContext.getCacheManager();

            if (configuration.isChanged(newConfInfo))
            {
                logDebug("configuration " + newConfInfo.getInfoData() + " was changed");

                ModelLoadInfo loadInfo = createLoadInfo("Configuration");
                loadInfo.progressLabel = "Downloading";
                dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

                String confUrl = appContext.getPlayerConfUrl(newPlaylist.confKey);
                NotifyUpdateHandler<InternalElement> loadHandler =
                        new NotifyUpdateHandler<>(new InternalElement("configuration"));

                HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();

                try
                {
                    logInfo("loading updated configuration from " + confUrl);

                    loader.loadData(loadHandler, confUrl, cacheKey, null, new JsonHttpResponseValidator("playerConf"));

                    loadInfo.progressLabel = "Applying";
                    dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

                    String confResponse = cacheManager.getCachedString(cacheKey);
                    PlayerConfiguration conf = new PlayerConfiguration(appContext);
                    PlayerConfVO playerConf = conf.parseResponse(confResponse);
                    if (conf.apply(playerConf) && confUpdateListener != null)
                    {
                        logDebug("configuration was updated to '" + playerConf.getConfInfo().getLabel() + "', changes detected");
                        return confUpdateListener.onUpdate(playerConf);
                    }

                    String msg = "Configuration '" + playerConf.getConfInfo().getLabel() + "' was updated, no actual changes";
                    logDebug(msg);
                    dispatchNotification(msg);
                }
                catch (Exception ex)
                {
                    dispatchWarning("Configuration load has failed", ex);
                }
            }
            else
            {
                if (isLogTrace())
                {
                    logTrace("configuration " + newConfInfo.getInfoData() + " was not changed");
                }

                if (cacheManager.isCached(cacheKey))
                {
                    cacheManager.setAccessTimestamp(cacheKey);
                }
            }
        }
        else
        {
            PlayerConfInfo curConf = configuration.getCurConfInfo();
            if (curConf.getKey() != null)
            {
                configuration.setCurConfInfo(new PlayerConfInfo(null)); //reset current configuration
            }
        }

        return false;
    }

    /**
     * Replaces the whole progress list with this single entry, so a following LOAD_PROGRESS
     * dispatch shows only this step.
     */
    ModelLoadInfo createLoadInfo(String label)
    {
        final ModelLoadInfo loadInfo = new ModelLoadInfo(this);
        loadInfo.label = label;
        loadInfo.progressLabel = "";
        loadInfo.status = ModelLoadInfo.ModelLoadStatus.LOADING;
        loadingElementsList = Collections.singletonList(loadInfo);
        return loadInfo;
    }

    public IPlayerConfListener getConfUpdateListener()
    {
        return confUpdateListener;
    }

    public void setConfUpdateListener(IPlayerConfListener confUpdateListener)
    {
        this.confUpdateListener = confUpdateListener;
    }

    /**
     * Replaces every occurrence of the placeholder, so with key "lobby" the text
     * "id=${runtime.screenKey}" becomes "id=lobby"; null stays null.
     */
    public String transformText(String text)
    {
        return text == null ? null
                : text.replace(SCREEN_KEY_TEMPLATE, screenKey);
    }

    public ContentChangeDispatcher getContentChangeDispatcher()
    {
        return contentChangeDispatcher;
    }

    @Override
    public IAppContext getAppContext()
    {
        return appContext;
    }

    /**
     * Downloads the screen JSON from the URL given by appContext into the "screen."-prefixed cache
     * entry. Responses are checked by a JSON validator built with this screen's key.
     */
    public class ScreenUpdateHandler extends HttpUpdateHandler<ScreenModel>
    {
        /**
         * Keeps the connectivity-window skip message to one log line until an update actually
         * runs.
         */
        volatile boolean updateSkipLogged = false;
        /**
         * Makes the offline playlist generation in performUpdate happen once.
         */
        private AtomicBoolean offlinePlaylistGenerated = new AtomicBoolean(false);

        public ScreenUpdateHandler()
        {
            super(ScreenModel.this,
                    appContext.getScreenPlaylistUrl(screenKey), CACHE_NAME_PREFIX + screenKey);
            setResponseValidator(new JsonValueHttpResponseValidator("playlists", "screenKey", screenKey));
        }

        /**
         * For recurring updates, the first scheduled delay is either the interval or a random
         * value between one and two intervals; e.g. an interval of 60000 gives a delay from 60000
         * up to 120000. With runNow, a one-time run with delay 10 is scheduled before the
         * recurring schedule. Forced one-time updates go straight to the base handler.
         */
        @Override
        protected void startUpdate(boolean forceOneTimeOnly, boolean runNow, int initialDelay)
        {
            if (isLogDebug())
            {
                logDebug("startUpdate");
            }

            if (!forceOneTimeOnly)
            {
                int updateInterval = getUpdateInterval();

                if (!getAppContext().getSharedStore().isScreenSyncRandomStart())
                {
                    initialDelay = updateInterval;
                    if (isLogDebug())
                    {
                        logDebug("using interval " + updateInterval + " next sync delay " + initialDelay);
                    }
                }
                else
                {
                    initialDelay = (int) (updateInterval * (1.0 + Math.random()));
                    if (isLogDebug())
                    {
                        logDebug("using random next sync delay " + initialDelay + " then interval " + updateInterval);
                    }
                }


                //one time on initial start
                if (runNow)
                {
                    super.startUpdate(true, true, 10);
                }

                if (isLogDebug())
                {
                    FastDateFormat schDateFormat = FastDateFormat.getInstance("HH:mm:ss");
                    long now = System.currentTimeMillis();
                    logDebug("supposed update times near ~ " +
                            schDateFormat.format(initialDelay + now) + ", " +
                            schDateFormat.format(initialDelay + now + updateInterval) + ", " +
                            schDateFormat.format(initialDelay + now + updateInterval * 2) + ", " +
                            schDateFormat.format(initialDelay + now + updateInterval * 3) + ", " +
                            schDateFormat.format(initialDelay + now + updateInterval * 4) + "...");
                }

                super.startUpdate(false, false, initialDelay);
            }
            else
            {
                super.startUpdate(true, runNow);
            }
        }

        /**
         * Does nothing but log.
         */
        public void runUpdate()
        {
            if (isLogDebug())
            {
                logDebug("runUpdate - skipped");
            }
        }

        /**
         * Adds the screen's license key as the only query parameter when one exists, e.g.
         * ".../screen" becomes ".../screen?lk=K".
         */
        @Override
        public String getDataUrl()
        {
            String url = super.getUrl();
            String licenseKey = appContext.getPlayerInfo().getLicenseKey(screenKey);
            if (licenseKey != null)
            {
                url += "?lk=" + licenseKey;
            }
            return url;
        }

        /**
         * In embed mode while working offline, the first call generates the offline playlist and
         * later calls return without any update. After the first load, updates are skipped while
         * update connectivity is disabled.
         */
        public void performUpdate()
        {
            if (appContext.getSharedStore().isEmbedModeEnabled() && appContext.getSharedStore()
                    .isWorkingOffline())
            {
                if (!offlinePlaylistGenerated.compareAndSet(false, true))
                {
                    return;
                }

                Platform.INSTANCE.generateOfflinePlaylist();
            }


            if (!isFirstLoad() && !appContext.isUpdateConnectivityEnabled())
            {
                if (!updateSkipLogged && isLogDebug())
                {
                    logDebug("performUpdate: skip, update connectivity disabled (connectivity window " +
                            appContext.getSharedStore().getConnectivityTimespan().getStringValue() +
                            ")");
                }

                updateSkipLogged = true;
            }
            else
            {
                if (isLogDebug())
                {
                    logDebug("performUpdate");
                }
                updateSkipLogged = false;

                IContentCacheManager cacheManager = getCacheManager();

                // Only the first load keeps the previously cached content for the comparison in
                // onScreenDataLoadComplete.
                if (isFirstLoad)
                {
                    oldLoadContent = cacheManager.getCachedString(getCacheName());
                }
                else
                {
                    oldLoadContent = null;
                }

                // A cached file that fails its signature check gets a modified timestamp of 0
                // before the base update runs.
                if (!cacheManager.checkFileSignature(getCacheName()))
                {
                    cacheManager.setModifiedTimestamp(getCacheName(), 0);
                }

                super.performUpdate();

                if (isLogDebug())
                {
                    StringBuilder statusLog = new StringBuilder();
                    statusLog.append("NVPSTATUS ");
                    appContext.getPlayerStatus().printStatus(statusLog);
                    logDebug(statusLog.toString());
                }
            }
        }

        /**
         * The net-check time is stamped before the request and the net-OK time only after the
         * request returns, so a failed request leaves the OK time unchanged.
         */
        protected String loadData() throws Exception
        {
            PlayerStatus playerStatus = appContext.getPlayerStatus();
            playerStatus.setScreenLastNetCheckTime();
            String result = super.loadData(screenConnectionHandler, getResponseValidator());
            playerStatus.setScreenLastNetOkTime();
            return result;
        }

        /**
         * Reports property-service errors as warnings, both from before and after its update, and
         * only while the handler has no error of its own. If the base handler reports no new
         * playlist and nothing is loading, the cache is cleaned and failed downloads may be
         * retried. A retry runs on a thread that polls every 5000 ms with RETRYING status and
         * marks COMPLETE at the end.
         */
        protected boolean onDownloadSuccess(String content)
        {
            if (screenPropService.isActive())
            {
                String propError = screenPropService.resetError();
                if (propError != null && !hasError())
                {
                    dispatchWarning(propError, null);
                }

                screenPropService.performUpdate();

                propError = screenPropService.resetError();
                if (propError != null && !hasError())
                {
                    dispatchWarning(propError, null);
                }
            }

            if (AppContext.TEST_FORCE_RELOAD_SCREEN)
            {
                resetLastContent();
            }

            boolean playlistUpdated = super.onDownloadSuccess(content);

            synchronized (playlistWaitSync)
            {
                if (!playlistUpdated && !isLoadingElements && !isTerminated())
                {
                    isLoadingElements = true;

                    boolean hasRetries = false;
                    try
                    {
                        cleanCache(playlist);
                        if (appContext.getSharedStore().isRetryFailedDownloads())
                        {
                            hasRetries = playlist.retryFailedDownloads();

                            // The font manager's retry runs first, so it is attempted even when
                            // the playlist already had retries.
                            if (fontManager.retryFailedDownloads() || hasRetries)
                            {
                                hasRetries = true;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        logError("error in onDownloadSuccess", ex);
                    }

                    if (hasRetries)
                    {
                        logTrace("screen retry downloads: starting");
                        retryStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
                        playlistWaitThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    while (!playlist.isLoadingElementsFinished() && !Thread.currentThread().isInterrupted())
                                    {
                                        try
                                        {
                                            if (isLogTrace())
                                            {
                                                logTrace("screen retry downloads: waiting for completion");
                                            }
                                            updateDownloadStatus(playlist, DownloadState.RETRYING);
                                            Thread.sleep(BACKGROUND_POLL_INTERVAL);
                                        }
                                        catch (Exception e)
                                        {
                                            // Any exception, including an interrupted sleep, sets
                                            // the interrupt flag and so ends the wait loop.
                                            Thread.currentThread().interrupt();
                                        }
                                    }
                                }
                                catch (Throwable error)
                                {
                                    logError("waiting for screen retry downloads: unexpected error", error);
                                }
                                finally
                                {
                                    // The loading flag and the thread reference are cleared even
                                    // if the wait failed, so later downloads are not blocked.
                                    synchronized (playlistWaitSync)
                                    {
                                        isLoadingElements = false;
                                        playlistWaitThread = null;
                                    }
                                }

                                logTrace("screen retry downloads: finished");
                                updateDownloadStatus(playlist, DownloadState.COMPLETE);
                                retryStart = -1;
                            }
                        }, THREAD_NAME_SCR_RETRY_WAIT);

                        playlistWaitThread.start();
                    }
                    else
                    {
                        isLoadingElements = false;
                    }
                }
            }

            return playlistUpdated;
        }

        @Override
        protected void onLoadSuccess(final String rawContent) throws UpdateException
        {
            // Content arriving after termination or deactivation is dropped.
            if (isTerminated() || !isUpdateActive())
            {
                return;
            }

            synchronized (playlistWaitSync)
            {
                if (isLoadingElements)
                {
                    logDebug("loadComplete playlist update in progress, skip");

                    //prevent further update, but don't update any data
                    super.setLastContent(loadContent);
                    return;
                }

                // Claiming the load under the lock means only one playlist load runs at a time.
                // isLoadingElements stays true until endLoading or dispatchLoadComplete clears it.
                loadContent = rawContent;

                isLoadingElements = true;
            }

            try
            {
                onScreenDataLoadComplete();
            }
            catch (UpdateException ex)
            {
                // Any failure resets the loading state before rethrowing, so the next download is
                // not treated as still in progress.
                endLoading();
                throw ex;
            }
            catch (Exception ex)
            {
                endLoading();
                throw ex;
            }
        }
    }

    /**
     * A true result from onUpdate is returned by applyPlayerConfiguration. dispatchLoadComplete
     * then skips installing the new playlist and only ends loading.
     */
    public static interface IPlayerConfListener
    {
        /**
         * return true if takes control over update
         */
        boolean onUpdate(PlayerConfVO playerConf);
    }
}
