/*
 * Keeps an ordered list of child widget models keyed by item id, which by default is each item's
 * model id. updateWidgetItems reconciles an incoming list with the current one: items are reused
 * by id, new ones are initialized, and dropped ones are stopped and terminated; the iterator then
 * receives the result. Load state is aggregated over the children, with satisfyLoadCompleteCount
 * allowing a subset of loaded items to count as complete. The iterator is created through the
 * initIterator hook, which the constructor calls, so subclasses can choose the iterator type.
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
public class WidgetCollection extends ModelElement<WidgetCollection> {
    /**
     * The ids from the last update; an equal incoming id list makes a retaining update do nothing.
     */
    List<String> itemIds;
    List<WidgetModel<?>> widgetItems = new ArrayList<WidgetModel<?>>();
    /**
     * The default of Integer.MAX_VALUE requires every item. A value of zero or below makes both
     * load checks true without looking at children, and zero makes getLoadingElements report
     * nothing.
     */
    int satisfyLoadCompleteCount = Integer.MAX_VALUE; // number of items required to satisfy load completion
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    String labelPrefix;
    String cachePrefix;
    int order;
    ListWidgetModelIterator iterator;

    public WidgetCollection(String labelPrefix, String cachePrefix, int loadOrder, int defaultDuration) {
        this.labelPrefix = labelPrefix;
        this.cachePrefix = cachePrefix;
        this.order = loadOrder;
        initIterator(defaultDuration);
    }
    
    /**
     * This is called from the constructor, so an override runs before any field of the subclass is
     * initialized and should rely only on its parameter.
     */
    protected void initIterator(int defaultDuration) {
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

    /**
     * With retainExistingUrls false, the supplied items replace the list as they are, with no init
     * and no termination. With true, an update whose id list equals the stored one does nothing.
     * Otherwise a matching old item is kept instead of the supplied one, unmatched supplied items
     * are initialized with getOrder(), and unmatched old items are terminated.
     */
    public synchronized void updateWidgetItems(List<? extends WidgetModel<?>> updateItems, boolean retainExistingUrls) {
        List<String> itemIds = new ArrayList<String>();
        for (WidgetModel<?> item : updateItems) {
            itemIds.add(getItemId(item));
        }

        if (!retainExistingUrls) {
            this.itemIds = itemIds;

            List<WidgetModel<?>> newItems = new ArrayList<WidgetModel<?>>();
            for (WidgetModel<?> item : updateItems) {
                newItems.add(item);
            }
            this.widgetItems = newItems;
            this.iterator.setItems(this.widgetItems, -1);
        } else {
            if (!ObjectUtils.equals(this.itemIds, itemIds)) {
                if (isLogTrace()) {
                    logTrace("received " + itemIds.size() + " items ");
                }
                // store originals
                this.itemIds = itemIds;

                List<WidgetModel<?>> newItems = new ArrayList<WidgetModel<?>>();
                if (widgetItems.isEmpty()) {
                    if (itemIds.isEmpty()) {
                        if (isLogTrace()) {
                            logTrace("item list is empty");
                        }
                    } else {
                        if (isLogTrace()) {
                            logTrace("no previous items, adding");
                        }
                        for (WidgetModel<?> item : updateItems) {
                            newItems.add(item);
                            item.init(getOrder());
                        }
                    }
                } else { // reuse old items
                    int newItemCount = 0;

                    // build map of ids of existing items
                    Map<String, WidgetModel<?>> existing = new HashMap<String, WidgetModel<?>>(widgetItems.size());
                    for (WidgetModel<?> item : widgetItems) {
                        // A later item with the same id replaces an earlier one in this map.
                        existing.put(getItemId(item), item);
                    }

                    // try to find new items in the map
                    for (WidgetModel<?> updateItem : updateItems) {
                        // Example: old items with ids [1, 2, 3] and update ids [3, 4] give [old 3,
                        // new 4]; 4 is initialized, and 1 and 2 are deactivated and terminated.
                        WidgetModel<?> item = existing.remove(getItemId(updateItem));
                        if (item != null) { // item is already in the map, reuse it
                            newItems.add(item);
                        } else {
                            newItems.add(updateItem);
                            updateItem.init(getOrder());
                            newItemCount++;
                        }
                    }

                    // destroy not used items (not in the new set) if any
                    for (WidgetModel<?> removed : existing.values()) {
                        removed.deactivateUpdate();
                        removed.terminate();
                    }
                    if (isLogTrace()) {
                        logTrace(newItemCount + " new urls, " + (widgetItems.size() - newItemCount) + " old urls");
                    }
                }
                widgetItems = newItems;
                iterator.setItems(widgetItems, -1);
            }
        }
    }

    /**
     * Subclasses override this to match items on a key other than the model id.
     */
    protected String getItemId(WidgetModel<?> widget) {
        return widget.getModelId(); // default
    }

    /**
     * The list is adopted without reconciliation, init or the lock, and the iterator receives it
     * through the single-argument setItems.
     */
    public void setItems(List<WidgetModel<?>> items) {
        widgetItems = items;
        this.iterator.setItems(widgetItems);
    }

    /**
     * The copy isolates callers from later changes to the list reference, though it is taken
     * without the lock.
     */
    public List<WidgetModel<?>> copyItems() {
        return new ArrayList<WidgetModel<?>>(widgetItems);
    }

    public void addMediaItem(WidgetModel<?> item) {
        widgetItems.add(item);
    }

    @Override
    public void init(int order) {
        for (WidgetModel<?> mediaItem : widgetItems) {
            mediaItem.init(order);
        }
    }

    @Override
    public synchronized void activateUpdate() {
        // Already active items are skipped, so calling this again does not restart their updates.
        for (WidgetModel<?> item : widgetItems) {
            // activate only if not yet activated
            if (!item.isUpdateActive()) {
                item.activateUpdate();
            }
        }
    }

    @Override
    public synchronized void deactivateUpdate() {
        for (WidgetModel<?> item : widgetItems) {
            item.deactivateUpdate();
        }
    }

    /**
     * Counting stops as soon as the threshold is reached. Example: with 10 items and a count of 2,
     * the loop ends at the second finished item and the result is true. With no items, 0 equals
     * the size and the result is true.
     */
    @Override
    public synchronized boolean isLoadingElementsFinished() {
        boolean result = false;
        if (super.isLoadingElementsFinished()) {
            if (satisfyLoadCompleteCount > 0) {
                int completedCount = 0;
                for (int i = 0; i < widgetItems.size(); i++) {
                    WidgetModel<?> item = widgetItems.get(i);
                    if (item.isLoadingElementsFinished()) {
                        completedCount++;
                        if (completedCount  >= satisfyLoadCompleteCount) {
                            break;
                        }
                    }
                }
                if (completedCount == widgetItems.size() || completedCount >= satisfyLoadCompleteCount) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public synchronized void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        return childrenRetry.retryFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean isCompletelyLoaded() {
        boolean result = false;
        if (super.isCompletelyLoaded()) {
            // This is the same threshold rule applied to isCompletelyLoaded, also ending the loop
            // once the count is reached.
            if (satisfyLoadCompleteCount > 0) {
                int completedCount = 0;
                for (WidgetModel<?> item : widgetItems) {
                    if (item.isCompletelyLoaded()) {
                        completedCount++;
                    }
                    if (completedCount  >= satisfyLoadCompleteCount) {
                        break;
                    }

                }
                if (completedCount == widgetItems.size() || completedCount >= satisfyLoadCompleteCount) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    public void runItemsUpdate() {
        for (WidgetModel<?> item : widgetItems) {
            item.runUpdate();
        }
    }

    /**
     * When the count is below the item total, items are counted by isLoadingElementsFinished and
     * only as many unfinished items as are still needed are listed. Example: with 6 items, a count
     * of 3 and one finished, two are listed. Otherwise every item not isLoadComplete is listed.
     */
    @Override
    public synchronized void getLoadingElements(List<ModelLoadInfo> loadingList) {
        if (satisfyLoadCompleteCount == 0) {
            return;
        }

        if (satisfyLoadCompleteCount < widgetItems.size()) {
            // calculate completed count
            int completedCount = 0;
            for (WidgetModel<?> item : widgetItems) {
                if (item.isLoadingElementsFinished()) {
                    completedCount++;
                }
            }
            // remaining count
            int required = satisfyLoadCompleteCount - completedCount;

            // add required items
            if (required > 0) {
                for (WidgetModel<?> item : widgetItems) {
                    if (!item.isLoadingElementsFinished()) {
                        loadingList.add(new ModelLoadInfo(item));

                        if (--required <= 0) {
                            break;
                        }
                    }
                }
            }
        } else {
            for (WidgetModel<?> item : widgetItems) {
                if (!item.isLoadComplete()) {
                    loadingList.add(new ModelLoadInfo(item));
                }
            }
        }
    }

    /**
     * Access is marked on each child too, so children stay marked while the collection is in use.
     */
    @Override
    public void markAccessed() {
        super.markAccessed();

        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (WidgetModel<?> mediaItem : widgetItems) {
                mediaItem.markAccessed();
            }
        }
    }

    public void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : widgetItems) {
                // The raw cast allows one listener to be registered on children whose model types
                // differ.
                mediaItem.addModelListener((IModelListener) listener);
            }
        }
    }

    public void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : widgetItems) {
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

}
