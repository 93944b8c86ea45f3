/*
 * A playlist item whose content is a separate JSON document loaded over HTTP or from cache under
 * "content." plus its key. It is parsed into CompositeItemContent with a Gson that reads only
 * Expose fields and uses a custom content adapter, then set up, preloaded and initialized as a
 * nested widget tree. Activation, deactivation, termination, retries, access marking and download
 * status are forwarded to that nested content object when it exists. The overridden runUpdate does
 * nothing, so loading starts only through preload or runModelUpdate.
 */
package com.evbetia.player.model.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.GsonPlayerContentAdapter;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.Pair;

import java.util.List;

public class CompositeItem extends PlaylistItem<CompositeItem> {
    /**
     * Assigned in init; it serves both as the cache name and as the key in download status
     * snapshots, and it is null before init.
     */
    String cacheKey;

    @Expose
    public Long contentModified;

    /**
     * Replaced only inside the runnable passed to dispatchUpdate after a successful parse, so it
     * can stay null or old while parsing has already finished.
     */
    @Expose
    public volatile CompositeItemContent playerContent;

    /**
     * Set in a finally block so a failed parse still counts as finished and isLoadComplete does
     * not wait forever.
     */
    private volatile boolean parseFinished = false;

    /**
     * Three states: null means not yet retried, true means failures remain, and false means
     * nothing failed, after which retries are skipped.
     */
    private volatile Boolean hasFailedDownloads = null;

    /**
     * Latches: once it becomes true it is never recomputed.
     */
    private boolean isCompletelyLoaded = false;

    /**
     * One shared parser for all items, built once in the static block below.
     */
    static Gson contentGson;

    static {
        final GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(CompositeItemContent.class, new GsonPlayerContentAdapter());

        contentGson = builder.create();
    }

    @Override
    public void init(final int order) {

        if (!isInitialized()) {
            super.init(order);

            if (isLogTrace()){
                logTrace("init("+order+") " + System.identityHashCode(this) + " " + getDisplayName() + " " + getCreativeKey());
            }

            final IAppContext appContext = AppContext.getInstance();
            cacheKey = cacheKey(getKey());
            // The handler needs the cache key just computed, so that key must be set before the
            // handler is created.
            setUpdateHandler(new ContentUpdateHandler(this, appContext.getContentUrl(getKey()), cacheKey));
        }
    }

    public static String cacheKey(String creativeKey){
        return "content." + creativeKey;
    }

    @Override
    public void preload(int order) {
        if (!isInitialized()) {
            super.preload(order);

            if (isLogTrace()){
                logTrace("preload("+order+") "+ getDisplayName() + " " + getCreativeKey());
            }

            // Initializes first so the update handler exists before runModelUpdate starts loading.
            init(order);
            runModelUpdate();
        }
    }

    @Override
    public String getSkipReason() {
        String skipReason = super.getSkipReason();
        // The content's own skip reason is consulted only when the item gives none and has no
        // error.
        if (skipReason == null && playerContent != null && !hasError()) {
            skipReason = playerContent.getCreativeSkipReason();
        }
        return skipReason;
    }

    public void runModelUpdate() {
        // Calls the parent's runUpdate directly, because this class's runUpdate is a no-op.
        super.runUpdate();
    }

    @Override
    public void runUpdate() {
        // do nothing, the update is started through runModelUpdate
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.deactivateUpdate();
        }
    }

    @Override
    public synchronized void terminate() {
        // The nested content is terminated before the item itself.
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.terminate();
        }
        super.terminate();
    }

    protected CompositeItemContent loadComplete(String rawContent) throws UpdateException {
        final CompositeItemContent newContent;
        logDebug("parsing composite content of size " + rawContent.length());
        try {
            newContent = contentGson.fromJson(rawContent, CompositeItemContent.class);
            // If the item was terminated while downloading, the parsed content is returned but
            // never set up or published.
            if (!isTerminated()) {
                logDebug("done parsing composite content, initializing " + rawContent.length());
                // Nested orders are derived from this item's order; e.g. order 3 gives 300000.
                int contentOrder = getOrder() * 100000;
                // Setup must come first: it hands the parent item, screen and playlist key to the
                // widget tree before preload and init.
                newContent.setup(this, getScreen(), getPlaylistKey());
                newContent.preload(contentOrder);
                newContent.init(contentOrder);
                // This flag is set before dispatch, while playerContent is assigned only when the
                // dispatched runnable runs; this is why the other methods check playerContent for
                // null.
                parseFinished = true;
                dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE, new Runnable() {
                    public void run() {
                        playerContent = newContent;
                    }
                });
            }
        } finally {
            parseFinished = true;
        }
        return newContent;
    }

    @Override
    public boolean isLoadComplete() {
        return parseFinished && super.isLoadComplete();
    }

    @Override
    public boolean isLoadingElementsFinished() {
        boolean res;
        // An item with an error counts as finished so that it does not hold up loading.
        if (hasError()) {
            res = true;
        } else if (isLoadComplete() && playerContent != null && playerContent.contentObject != null) {
            // The children's result is cached once true, so the content is asked again only while
            // it is still loading.
            if (!isLoadingChildrenFinished) {
                isLoadingChildrenFinished = playerContent.contentObject.isLoadingElementsFinished();
            }
            res = isLoadingChildrenFinished;
        } else {
            res = false;
        }
        return res;
    }

    @Override
    public void resetFailedDownloads() {
        hasFailedDownloads = null;
        super.resetFailedDownloads();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.resetFailedDownloads();
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        // Skips the retry and returns false once an earlier retry found no failures.
        if (hasFailedDownloads == null  || hasFailedDownloads) {
            // When the parent reports failures, the item is marked failed without asking the
            // nested content.
            if (!super.retryFailedDownloads()) {
                if (playerContent != null && playerContent.contentObject != null) {
                    hasFailedDownloads = playerContent.contentObject.retryFailedDownloads();
                } else {
                    hasFailedDownloads = true;
                }

                // The children stay marked finished only if they already were and no failures
                // remain; otherwise isLoadingElementsFinished asks the content again.
                if (isLoadingChildrenFinished && !hasFailedDownloads.booleanValue()) {
                    isLoadingChildrenFinished = true;
                } else {
                    isLoadingChildrenFinished = false;
                }

            } else {
                hasFailedDownloads = true;
            }
        }

        // Never null here: either the branch above set it, or it was already false.
        return hasFailedDownloads;
    }

    @Override
    public boolean isCompletelyLoaded() {
        if (!isCompletelyLoaded) {
            isCompletelyLoaded = super.isCompletelyLoaded()
                    && playerContent != null
                    && playerContent.contentObject != null
                    && playerContent.contentObject.isCompletelyLoaded();
        }
        return isCompletelyLoaded;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        // This item's own entry comes first, followed by the children's entries with a suffix
        // added; e.g. with no creative label at order 2, the children get " (Item 2.1)", " (Item
        // 2.2)", and so on.
        loadingList.add(new ModelLoadInfo(this));
        if (playerContent != null && playerContent.contentObject != null) {
            List<ModelLoadInfo> childrenLoadList = CollectionsUtil.newArrayList();
            playerContent.contentObject.getLoadingElements(childrenLoadList);
            loadingList.addAll(childrenLoadList);

            int i = 0;

            String s = creativeLabel != null ? creativeLabel : "Item " + getOrder();

            for (ModelLoadInfo loadInfo : childrenLoadList) {
                i++;
                loadInfo.setLabel(loadInfo.getLabel() + " (" + s + "." + i + ")");
            }
        }
    }


    @Override
    public Type getType() {
        return Type.CONTENT;
    }

    @Override
    public String getDisplayName() {
        return "Composed (" + super.getDisplayName() + ")";
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        if (playerContent != null) {
            playerContent.markAccessed();
        }
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        // Reports this item's download under cacheKey, then the nested content's downloads.
        downloadStatusSnapshot.add(cacheKey, getUpdateHandler());
        if (playerContent != null) {
            playerContent.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Loads the composite content, either from the network or from the content cache, and hands
     * the raw JSON to loadComplete on success.
     */
    class ContentUpdateHandler extends HttpUpdateHandler<CompositeItem> {
        ILogger logger = CompositeItem.this.appContext.getLogger();
        public ContentUpdateHandler(CompositeItem model, String url, String cacheName) {
            super(model, url, cacheName);
            // The validator is given the field name playerContent, the path playerContent/key and
            // this item's creative key.
            setResponseValidator(new JsonValueHttpResponseValidator("playerContent",  new Pair<String, String>("playerContent", "key"), model.getCreativeKey()));
        }

        @Override
        protected String loadData() throws Exception {
            if (logger.isTrace(this)) {
                logger.trace(this, "loadData");
            }
            setLoadProgress(0);

            final String cacheName = getCacheName();
            String raw = null;
            final IAppContext appContext = getAppContext();

            final IContentCacheManager cacheManager = appContext.getCacheManager();

            // A failed signature check resets the cached timestamp to 0, so a nonzero modified
            // date then forces a download.
            if (!cacheManager.checkFileSignature(cacheName)) {
                cacheManager.setModifiedTimestamp(cacheName, 0L);
            }

            // Downloads when nothing is cached, or when a nonzero modified date differs from the
            // cached timestamp both exactly and after truncating to whole seconds; e.g. modified
            // 1420059957123 against a cached 1420059957000 counts as unchanged, and a modified
            // date of 0 reuses any existing cache.
            final long updateDate = cacheManager.getModifiedTimestamp(cacheName);
            final long modifiedDate = contentModified == null ? 0L : contentModified;

            //some times server allows truncate modified seconds, adapt
            if (!cacheManager.isCached(cacheName) || modifiedDate != 0L && modifiedDate != updateDate && modifiedDate / 1000 * 1000 != updateDate) {
                if (logger.isTrace(this)) {
                    logger.trace(this, "loadData: loading updated=" + updateDate +" modified=" +modifiedDate);
                }
                setNotModifiedSince(modifiedDate);
                raw = super.loadData();
            } else {
                logDebug("playlist item " + cacheName + " not modified, skip");
                // An unchanged item is served from the cached string without any network request.
                raw = cacheManager.getCachedString(cacheName);
            }

            return raw;
        }

        @Override
        protected void onLoadSuccess(final String rawContent) throws UpdateException{
            // Parsing and widget setup run in this success callback of the handler.
            CompositeItem.this.loadComplete(rawContent);
        }
    }
}
