/*
 * Keeps an ordered list of child widget models, built from URLs or supplied by the caller. Each
 * update is reconciled against the current list: items are matched by URL and reused, new ones are
 * created or initialized, and unmatched ones are stopped and terminated. After each change the
 * iterator is handed the new list. Load state is aggregated over the children, and
 * satisfyLoadCompleteCount lets a subset of loaded items count as the whole collection being
 * loaded. Most methods that read or replace mediaItems are synchronized on the collection, so
 * reconciliation does not interleave with activation or load checks.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * Collection of other media items
 */
public class WebMediaCollection extends ModelElement<WebMediaCollection> {
    /**
     * The last URL list received; an equal incoming list makes setUrls and the retaining branch of
     * updateMediaItems do nothing.
     */
    List<CharSequence> urls;
    List<WidgetModel<?>> mediaItems = new ArrayList<WidgetModel<?>>();
    /**
     * The default of Integer.MAX_VALUE means every item must finish. A value of zero or below
     * makes the load checks succeed without looking at children, and zero makes getLoadingElements
     * report nothing.
     */
    int satisfyLoadCompleteCount = Integer.MAX_VALUE; // number of items required to satisfy load completion
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    String labelPrefix;
    String cachePrefix;
    int order;
    /**
     * Only the four-argument constructor creates the iterator. setUrls, updateMediaItems and
     * setMediaItems all call it, so they need that constructor to have been used.
     */
    ListWidgetModelIterator iterator;

    public WebMediaCollection() {
    }

    public WebMediaCollection(String labelPrefix, String cachePrefix, int loadOrder, int defaultDuration) {
        this.labelPrefix = labelPrefix;
        this.cachePrefix = cachePrefix;
        this.order = loadOrder;
        this.iterator = new ListWidgetModelIterator(defaultDuration);
    }

    public void setSatisfyLoadCompleteCount(int satisfyLoadCompleteCount) {
        this.satisfyLoadCompleteCount = satisfyLoadCompleteCount;
    }

    public int getSatisfyLoadCompleteCount() {
        return satisfyLoadCompleteCount;
    }

    public IWidgetModelIterator getIterator() {
        return iterator;
    }

    public ListWidgetModelIterator getListIterator() {
        return iterator;
    }

    /**
     * The incoming list is copied, so later changes to the caller's list are not seen. Example:
     * items for [a, b, c] and new urls [c, d] give [c, d], where c is the old item reused, d is
     * created through createMediaItem, and a and b are deactivated and terminated. A URL repeated
     * in the new list reuses the old item only once; later copies get fresh items.
     */
    public synchronized void setUrls(List<CharSequence> urls) {
        if (!ObjectUtils.equals(this.urls, urls)) {
            if (isLogTrace()) {
                logTrace("received " + urls.size() + " urls ");
            }
            // store originals
            this.urls = new ArrayList<CharSequence>(urls);

            List<WidgetModel<?>> newItems;
            int newUrlCount = 0;
            // On the first fill, items are appended to the current list in place rather than to a
            // new one.
            if (mediaItems.isEmpty()) {
                if (urls.isEmpty()) {
                    if (isLogTrace()) {
                        logTrace("url list is empty");
                    }
                } else {
                    if (isLogTrace()) {
                        logTrace("no previous urls, adding");
                    }
                    for (CharSequence url : urls) {
                        mediaItems.add(createMediaItem(url));
                    }
                }
            } else { // reuse old items
                // Matched entries are removed from the map as they are used, so whatever is left
                // afterwards is exactly the set of items to terminate.
                Map<CharSequence, WidgetModel<?>> existing = mapFirstItemsByUrl();

                newItems = new ArrayList<WidgetModel<?>>();
                for (CharSequence url : urls) {
                    WidgetModel<?> item = existing.remove(url);
                    if (item != null) {
                        newItems.add(item);
                    } else {
                        newItems.add(createMediaItem(url));
                        newUrlCount++;
                    }
                }

                // destroy not used items
                for (WidgetModel<?> removed : existing.values()) {
                    removed.deactivateUpdate();
                    removed.terminate();
                }
                if (isLogTrace()) {
                    logTrace(newUrlCount + " new urls, " + (mediaItems.size() - newUrlCount) + " old urls");
                }
                mediaItems = newItems;
            }
            iterator.setItems(mediaItems);
        }
    }

    /**
     * Works like setUrls but with ready-made items, and getItemUrl supplies the matching keys.
     * With retainExistingUrls false, the supplied items replace the list wholesale: none are
     * initialized and no old item is terminated. With true, a matching old item is kept in place
     * of the supplied one, and only supplied items actually used are initialized with getOrder().
     */
    public synchronized void updateMediaItems(List<? extends WidgetModel<?>> updateItems, boolean retainExistingUrls) {
        List<CharSequence> urls = new ArrayList<CharSequence>();
        for (WidgetModel<?> item : updateItems) {
            // getItemUrl casts, so every supplied item must implement IWebMedia.
            urls.add(getItemUrl(item));
        }

        if (!retainExistingUrls) {
            this.urls = urls;

            List<WidgetModel<?>> newItems = new ArrayList<WidgetModel<?>>();
            for (WidgetModel<?> item : updateItems) {
                newItems.add(item);
            }
            this.mediaItems = newItems;
            this.iterator.setItems(this.mediaItems, -1);
        } else {
            if (!ObjectUtils.equals(this.urls, urls)) {
                if (isLogTrace()) {
                    logTrace("received " + urls.size() + " urls ");
                }
                // store originals
                this.urls = urls;

                List<WidgetModel<?>> newItems = new ArrayList<WidgetModel<?>>();
                if (mediaItems.isEmpty()) {
                    if (urls.isEmpty()) {
                        if (isLogTrace()) {
                            logTrace("url list is empty");
                        }
                    } else {
                        if (isLogTrace()) {
                            logTrace("no previous urls, adding");
                        }
                        for (WidgetModel<?> item : updateItems) {
                            newItems.add(item);
                            item.init(getOrder());
                        }
                    }
                } else { // reuse old items
                    int newUrlCount = 0;
                    Map<CharSequence, WidgetModel<?>> existing = mapFirstItemsByUrl();
                    for (WidgetModel<?> updateItem : updateItems) {
                        WidgetModel<?> item = existing.remove(getItemUrl(updateItem));
                        if (item != null) {
                            newItems.add(item);
                        } else {
                            newItems.add(updateItem);
                            updateItem.init(getOrder());
                            newUrlCount++;
                        }
                    }
                    // destroy not used items
                    for (WidgetModel<?> removed : existing.values()) {
                        removed.deactivateUpdate();
                        removed.terminate();
                    }
                    if (isLogTrace()) {
                        logTrace(newUrlCount + " new urls, " + (mediaItems.size() - newUrlCount) + " old urls");
                    }
                }
                // Replacing the list reference, rather than editing it, means a list returned
                // earlier by copyItems is not affected.
                mediaItems = newItems;
                iterator.setItems(mediaItems, -1);
            }
        }
    }

    /**
     * A ClassCastException is thrown for an item that is not IWebMedia; subclasses can override
     * this to key items another way.
     */
    protected CharSequence getItemUrl(Object item) {
        return ((IWebMedia) item).getUrl();
    }

    /**
     * The given list is adopted as it is, with no init, no reconciliation and no termination of
     * the previous items.
     */
    public synchronized void setMediaItems(List<WidgetModel<?>> items) {
        mediaItems = items;
        this.iterator.setItems(mediaItems, -1);
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it while the collection is
     * being updated.
     */
    public synchronized List<WidgetModel<?>> copyItems() {
        return new ArrayList<WidgetModel<?>>(mediaItems);
    }

    /**
     * The item is appended to the current list without init and without passing anything to the
     * iterator.
     */
    public void addMediaItem(WidgetModel<?> item) {
        mediaItems.add(item);
    }

    /**
     * Each URL becomes a WebImage carrying the collection's label and cache prefixes, initialized
     * with the stored load order. Subclasses override this to create a different item type.
     */
    protected WidgetModel<?> createMediaItem(CharSequence url) {
        WidgetModel<?> mediaItem = new WebImage(labelPrefix, url, cachePrefix);
        mediaItem.init(order);
        return mediaItem;
    }

    /**
     * The given order is used for every child; the order stored at construction applies only to
     * items that createMediaItem creates.
     */
    @Override
    public void init(int order) {
        for (WidgetModel<?> mediaItem : mediaItems) {
            mediaItem.init(order);
        }
    }

    /**
     * Items that are already active are skipped, so calling this again does not restart running
     * updates.
     */
    @Override
    public synchronized void activateUpdate() {
        for (WidgetModel<?> item : mediaItems) {
            // activate only if not yet activated
            if (!item.isUpdateActive()) {
                item.activateUpdate();
            }
        }
    }

    @Override
    public synchronized void deactivateUpdate() {
        for (WidgetModel<?> item : mediaItems) {
            item.deactivateUpdate();
        }
    }

    /**
     * Example: with 5 items and a count of 3, three finished items are enough. With no items and
     * the default count, 0 equals the size, so the result is true. The parent's own check must
     * pass first in either case.
     */
    @Override
    public synchronized boolean isLoadingElementsFinished() {
        boolean result = false;
        if (super.isLoadingElementsFinished()) {
            if (satisfyLoadCompleteCount <= 0) {
                result = true;
            } else {

                int completedCount = 0;
                for (WidgetModel<?> item : mediaItems) {
                    if (item.isLoadingElementsFinished()) {
                        completedCount++;
                    }
                }
                if (completedCount == mediaItems.size() || completedCount >= satisfyLoadCompleteCount) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public synchronized void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(mediaItems);
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        return childrenRetry.retryFailedDownloads(mediaItems);
    }

    /**
     * This is the same threshold rule as isLoadingElementsFinished, applied to each child's
     * isCompletelyLoaded.
     */
    @Override
    public synchronized boolean isCompletelyLoaded() {
        boolean result = false;
        if (super.isCompletelyLoaded()) {
            if (satisfyLoadCompleteCount <= 0) {
                result = true;
            } else {
                int completedCount = 0;
                for (WidgetModel<?> item : mediaItems) {
                    if (item.isCompletelyLoaded()) {
                        completedCount++;
                    }
                }
                if (completedCount == mediaItems.size() || completedCount >= satisfyLoadCompleteCount) {
                    result = true;
                }
            }
        }
        return result;
    }

    public void runItemsUpdate() {
        for (WidgetModel<?> item : mediaItems) {
            item.runUpdate();
        }
    }

    /**
     * Example: with 5 items, a count of 2 and one item complete, required is 1, so only the first
     * incomplete item is listed. When the count is at least the size, every incomplete item is
     * listed. A negative count gives a negative required, so nothing is added.
     */
    @Override
    public synchronized void getLoadingElements(List<ModelLoadInfo> loadingList) {
        if (satisfyLoadCompleteCount == 0) {
            return;
        }

        if (satisfyLoadCompleteCount < mediaItems.size()) {
            // calculate completed count
            int completedCount = 0;
            for (WidgetModel<?> item : mediaItems) {
                if (item.isLoadComplete()) {
                    completedCount++;
                }
            }
            // remaining count
            int required = satisfyLoadCompleteCount - completedCount;

            // add required items
            for (WidgetModel<?> item : mediaItems) {
                if (required > 0 && !item.isLoadComplete()) {
                    loadingList.add(new ModelLoadInfo(item));

                    if (--required <= 0) {
                        break;
                    }
                }
            }
        } else {
            for (WidgetModel<?> item : mediaItems) {
                if (!item.isLoadComplete()) {
                    loadingList.add(new ModelLoadInfo(item));
                }
            }
        }
    }

    /**
     * Access is marked on each child as well, so children do not look unused while the collection
     * is in use.
     */
    @Override
    public void markAccessed() {
        super.markAccessed();

        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (WidgetModel<?> mediaItem : mediaItems) {
                mediaItem.markAccessed();
            }
        }
    }

    public void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : mediaItems) {
                // The raw cast lets one listener of a wildcard type be registered on children
                // whose model types differ.
                mediaItem.addModelListener((IModelListener) listener);
            }
        }
    }

    public void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : mediaItems) {
                mediaItem.removeModelListener((IModelListener) listener);
            }
        }
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    /**
     * The collection's own state is terminated first, then every child.
     */
    @Override
    public synchronized void terminate() {
        super.terminate();

        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : mediaItems) {
                mediaItem.terminate();
            }
        }
    }

    /**
     * Maps each URL to its first item. The first item owns the download that its duplicates share,
     * so it is kept, and each later duplicate is stopped and terminated.
     */
    private Map<CharSequence, WidgetModel<?>> mapFirstItemsByUrl() {
        Map<CharSequence, WidgetModel<?>> existing = new HashMap<CharSequence, WidgetModel<?>>(mediaItems.size());
        for (WidgetModel<?> item : mediaItems) {
            WidgetModel<?> first = existing.get(getItemUrl(item));
            if (first == null) {
                existing.put(getItemUrl(item), item);
            } else if (first != item) {
                item.deactivateUpdate();
                item.terminate();
            }
        }
        return existing;
    }

}
