/*
 * Keeps a rotating set of social entries as child widgets, one per entry, each cloned from a
 * template built from the configured children. init moves those children into the template and
 * creates the mediaWidgets collection. updateMediaWidgets then reconciles the collection with each
 * new batch of entries, reusing fully loaded items and terminating stale ones. Load state,
 * failed-download retries, access marks and update activation are forwarded to the collection.
 * isCompletelyLoaded requires this model, the first batch and the collection all to be loaded.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SocialMediaGroupWidgetModel<Model extends SocialMediaGroupWidgetModel<Model>>
        extends GroupWidgetModelBase<Model> {

    public static final int DEFAULT_REFRESH_INTERVAL = 60;
    public static final int FREE_REFRESH_INTERVAL = 60;

    @Expose
    protected int maxEntries = 15;
    @Expose
    protected int maxDays = 0;

    @Expose
    protected int itemDuration = 10;
    /**
     * In milliseconds. The default is 60 minutes, which is 3,600,000.
     */
    @Expose
    protected long refreshInterval = DEFAULT_REFRESH_INTERVAL * 60000L;
    @Expose
    protected String orderBy;

    protected WebWidgetCollection mediaWidgets;
    /**
     * Set when updateMediaWidgets runs with a non-null list. Until then, isLoadingElementsFinished
     * depends on hasError.
     */
    protected volatile boolean isWidgetsLoadComplete = false;

    /**
     * Caches a true result of isLoadingElementsFinished. retryFailedDownloads clears it when
     * downloads fail.
     */
    private volatile boolean isLoadingChildrenFinished = false;
    String cacheDir;
    protected SocialMediaWidgetModel template;

    /**
     * The configured children are set aside before super.init, so super.init sees an empty list.
     * They become the template's children instead. The item duration is passed to the collection
     * in milliseconds, so 10 seconds gives 10000.
     */
    @Override
    public void init(int order) {
        if (isInitialized())
            return;
        List<WidgetModel<?>> templateChildren = getChildren();
        children = new ArrayList<>();
        super.init(order);
        template = new SocialMediaWidgetModel();
        assignPropertiesTo(template);
        template.children = templateChildren;
        String cachePrefix = getCachePrefix();
        cacheDir = cachePrefix;
        mediaWidgets = new WebWidgetCollection(getLabelPrefix(), cachePrefix, getOrder(), getItemDuration() * 1000);
        mediaWidgets.setSatisfyLoadCompleteCount(2);
    }

    protected abstract String getCachePrefix();

    protected abstract String getLabelPrefix();

    /**
     * Calls after termination are ignored. Existing items are keyed by entry id and marked
     * accessed before the null check, so a null list keeps them alive and changes nothing else.
     */
    public void updateMediaWidgets(List<ISocialData> socialData) {
        if (isTerminated())
            return;
        List<WidgetModel<?>> existingList = mediaWidgets.copyItems();
        Map<String, SocialMediaWidgetModel> existingMap = new HashMap<>();
        for (WidgetModel<?> existingItem : existingList) {
            existingItem.markAccessed();
            existingMap.put(
                    (((SocialMediaWidgetModel) existingItem).getMedia().getId()),
                    (SocialMediaWidgetModel) existingItem
            );
        }
        if (socialData == null)
            return;
        List<WidgetModel<?>> newWidgetItems = new ArrayList<>();
        int refreshedCount = 0;

        int updateCount = 0;
        boolean modified = false;
        for (ISocialData data : socialData) {
            // Removing each match leaves in the map only the entries missing from the new batch,
            // and those are terminated below.
            SocialMediaWidgetModel existingPhoto = existingMap.remove(data.getId());
            // Only a fully loaded item is reused with the fresh data. An item still loading is
            // terminated and rebuilt, and it is counted as refreshed.
            if (existingPhoto != null && existingPhoto.isCompletelyLoaded()) {
                existingPhoto.getMedia().assignSocialData(data);
                newWidgetItems.add(existingPhoto);
                existingPhoto.markAccessed();
            } else {
                modified = true;
                if (existingPhoto != null) {
                    refreshedCount++;
                    existingPhoto.deactivateUpdate();
                    existingPhoto.terminate();
                }
                SocialMediaWidgetModel template = getTemplate();
                SocialMediaWidgetModel photoItem = (SocialMediaWidgetModel) template.clone();

                photoItem.setMedia(data, cacheDir);
                photoItem.setParent(this);
                photoItem.setRoot(getRoot());
                newWidgetItems.add(photoItem);
                // The first two positions, counting reused items, init with the group's order.
                // Later items get 1000000 plus their index, so the third gets 1000002.
                photoItem.init(updateCount < 2 ? getOrder() : 1000000 + updateCount);
                photoItem.markAccessed();
                photoItem.runUpdate();
            }
            updateCount++;
        }

        // Example: 5 existing items and 6 incoming entries, with 3 reused and 1 rebuilt. Then
        // removed = 5-3-1 = 1, retained = 5-1-1 = 3 and added = 6-3-1 = 2.
        if (isLogDebug()) {
            int removedCount = existingMap.size();
            int retainedCount = existingList.size() - removedCount - refreshedCount;
            int addedCount = newWidgetItems.size() - retainedCount - refreshedCount;
            logTrace("social items update: " + addedCount + " added," +
                    removedCount + " removed, " + retainedCount + " retained " + refreshedCount + " refreshed"
            );
        }
        for (SocialMediaWidgetModel removed : existingMap.values()) {
            removed.deactivateUpdate();
            removed.terminate();
        }
        // The collection is swapped and the cache directory cleaned only when an item was added,
        // rebuilt or dropped. Retained-only updates leave both untouched.
        if (modified || !existingMap.isEmpty()) {
            mediaWidgets.updateWidgetItems(newWidgetItems, false);
            if (isUpdateActive())
                mediaWidgets.activateUpdate();
            isWidgetsLoadComplete = true;
            IContentCacheManager cacheManager = appContext.getCacheManager();
            // drop cached files not touched within the last 20 minutes
            long expireMoment = TimeProvider.currentTimeMillis() - 1200000L;
            cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir), expireMoment, false);
        }
        isWidgetsLoadComplete = true;
    }


    protected String getItemId(WidgetModel<?> widget) {
        return ((SocialMediaWidgetModel) widget).getMedia().getId();
    }

    @Override
    public void resetFailedDownloads() {
        if (mediaWidgets != null)
            mediaWidgets.resetFailedDownloads();
    }

    /**
     * Checks this model's own failures first and asks the collection only when there are none.
     * With no collection yet, the result counts as failed.
     */
    @Override
    public boolean retryFailedDownloads() {
        boolean hasFailedDownloads = super.retryFailedDownloads();
        if (!hasFailedDownloads) {
            if (mediaWidgets != null)
                hasFailedDownloads = mediaWidgets.retryFailedDownloads();
            else hasFailedDownloads = true;
        }
        isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;
        return hasFailedDownloads;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() &&
                isWidgetsLoadComplete && mediaWidgets != null && mediaWidgets.isCompletelyLoaded();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        super.getLoadingElements(loadingList);
        if (mediaWidgets != null)
            mediaWidgets.getLoadingElements(loadingList);
    }

    /**
     * Once true, the result is kept until a retry finds failures. Before the first batch arrives,
     * loading counts as finished only if there is an error.
     */
    @Override
    public boolean isLoadingElementsFinished() {
        if (!isLoadingChildrenFinished) {
            if (!isWidgetsLoadComplete())
                isLoadingChildrenFinished = hasError();
            else isLoadingChildrenFinished = mediaWidgets.isLoadingElementsFinished();
        }
        return isLoadingChildrenFinished;
    }

    /**
     * Marks only the collection's items, not this model itself.
     */
    @Override
    public void markAccessed() {
        if (mediaWidgets != null)
            mediaWidgets.markAccessed();
    }

    @Override
    public String getDisplayName() {
        return getLabelPrefix();
    }

    @Override
    public void activateUpdate() {
        // mediaWidgets is null until init() has run, and stays null when init failed.
        if (mediaWidgets != null) mediaWidgets.activateUpdate();
        super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        if (mediaWidgets != null) mediaWidgets.activateUpdateIfExpired();
        super.activateUpdateIfExpired();
    }

    @Override
    public void deactivateUpdate() {
        if (mediaWidgets != null) mediaWidgets.deactivateUpdate();
        super.deactivateUpdate();
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public int getMaxDays() {
        return maxDays;
    }

    public int getItemDuration() {
        return itemDuration;
    }

    /**
     * Falls back to 60 minutes when refreshInterval is not positive or exceeds the int range. For
     * example, 3,000,000,000 gives 3,600,000.
     */
    public int getReloadIntervalMs() {
        int reloadInterval = (int) refreshInterval;
        if (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE)
            reloadInterval = 60 * 60000;
        return reloadInterval;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public SocialMediaWidgetModel getTemplate() {
        return template;
    }

    public boolean isWidgetsLoadComplete() {
        return isWidgetsLoadComplete;
    }

    public WidgetCollection getMediaWidgets() {
        return mediaWidgets;
    }

}
