/*
 * Holds one playlist's ordered items and passes most lifecycle calls on to them: setup, init,
 * preload, runUpdate, deactivation and termination each loop over the items. The playlist's own
 * step runs before the items on init, preload and runUpdate, and after them on deactivation and
 * termination. activateUpdate touches only the playlist itself. Loading progress, retrying of
 * failed downloads and download status are gathered from the items. When a playlist is reloaded,
 * mergeFromOld reuses unchanged item instances from the previous model and terminates the rest,
 * and modified reports whether any field or item differs.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class PlaylistItemsModel extends ModelElement<PlaylistItemsModel> {
    @Expose
    private List<PlaylistItem<?>> playlistItems;
    @Expose
    private String playlistKey;
    /**
     * Stored in minutes; getChannelTime converts it to milliseconds.
     */
    @Expose
    private int channelTime = 0;
    /**
     * Read-only view over playlistItems, built lazily; mergeFromOld clears it so the next
     * getPlaylistItems call wraps the merged list again.
     */
    private List<PlaylistItem<?>> immutablePlaylistItems;
    /**
     * Tracks failed item downloads for resetFailedDownloads, retryFailedDownloads and
     * isCompletelyLoaded.
     */
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    // empty constructor to allow instantiation
    @SuppressWarnings("unused")
    public PlaylistItemsModel() {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    @SuppressWarnings("unused")
    public PlaylistItemsModel(String playlistKey, List<PlaylistItem<?>> playlistItems) {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
        this.playlistItems = playlistItems;
        this.playlistKey = playlistKey;
    }

    public long getChannelTime() {
        // Minutes to milliseconds, e.g. a channelTime of 5 gives 300000.
        return channelTime * 60000;
    }

    public void setupPlaylist(ScreenModel screen) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.setup(screen, playlistKey);
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        // An empty playlist gets error text but is still initialised, and the loop below then does
        // nothing.
        if (getPlaylistItems().size() == 0) {
            setErrorText("no items to display");
        }
        // Items take consecutive orders starting at the parent's own value, so order 3 with three
        // items gives 3, 4 and 5.
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.init(order++);
        }
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
    }

    @Override
    public void deactivateUpdate() {
        // Items stop updating before the playlist itself, and terminate below keeps the same
        // children-first order.
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        // The playlist's own update runs before its items', the reverse of the shutdown order.
        super.runUpdate();
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.runUpdate();
        }
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        // child items are numbered from zero, independent of the parent order
        int index = 0;
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.preload(index++);
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // The playlist's own load must finish first; the item scan is skipped once
        // isLoadingChildrenFinished is set, until retryFailedDownloads clears it.
        boolean isLoadingFinishedNow = isLoadComplete();
        if (isLoadingFinishedNow) {
            if (!isLoadingChildrenFinished) {
                // all children are loaded
                for (PlaylistItem<?> item : getPlaylistItems()) {
                    // One unfinished item is enough to return false; the flag then stays false, so
                    // the next call scans again.
                    if (!item.isLoadingElementsFinished()) {
                        isLoadingFinishedNow = false;
                        break;
                    }
                }
                isLoadingChildrenFinished = isLoadingFinishedNow;
            }
        }
        return isLoadingFinishedNow;
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylistItems());
    }

    @Override
    public boolean retryFailedDownloads() {
        boolean result = false;
        if (childrenRetry.retryFailedDownloads(getPlaylistItems())) {
            // Clearing the cached flag makes isLoadingElementsFinished recheck every item after a
            // retry has started.
            isLoadingChildrenFinished = false;
            result = true;
        }
        return result;
    }

    @Override
    public boolean isCompletelyLoaded() {
        // Complete only when this model is loaded and childrenRetry judges every item loaded as
        // well.
        return super.isCompletelyLoaded() && childrenRetry.isLoadChildrenComplete(getPlaylistItems());
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        // Only the items report loading elements; nothing is added for the playlist itself.
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getLoadingElements(loadingList);
        }
    }

    public List<PlaylistItem<?>> getPlaylistItems() {
        // With no items list, an empty list is returned, so every loop over items simply does
        // nothing instead of dereferencing null.
        if (playlistItems != null) {
            if (immutablePlaylistItems == null) {
                immutablePlaylistItems = Collections.unmodifiableList(playlistItems);
            }
            return immutablePlaylistItems;
        }
        return Collections.emptyList();
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    /**
     * Called on the freshly parsed model with the previous one, matching items by id. Unchanged
     * old items replace their new counterparts in place, so their loaded state is kept while the
     * new order wins. Old items that were modified or removed are deactivated and terminated.
     * Example: new [A, B2] and old [A, B, C], where B2 differs from B, gives [old A, B2], and old
     * B and C are terminated.
     */
    public void mergeFromOld(PlaylistItemsModel oldItems) {
        if (oldItems != null && oldItems.playlistItems != null) {
            final Map<String, PlaylistItem<?>> itemsToMap = new HashMap<>(playlistItems.size());
            final Map<String, PlaylistItem<?>> itemsFromMap = new HashMap<>(oldItems.playlistItems.size());
            final Set<String> modifications = new HashSet<>();

            for (PlaylistItem<?> itemTo : playlistItems) {
                // If two new items share an id, the later one wins in the map.
                itemsToMap.put(itemTo.getItemId(), itemTo);
            }

            for (PlaylistItem<?> itemFrom : oldItems.playlistItems) {
                PlaylistItem<?> itemTo = itemsToMap.get(itemFrom.getItemId());
                if (itemTo != null) {
                    // A changed item keeps the new instance; its id is recorded only so the log
                    // below can say changed instead of added.
                    if (itemTo.modified(itemFrom)) {
                        if (itemTo.contentModified(itemFrom) || AppContext.TEST_FORCE_RELOAD_SCREEN) {
                            itemFrom.deactivateUpdate();
                            itemFrom.terminate();
                        } else {
                            itemFrom.deactivateUpdate();
                            itemFrom.terminate();
                        }
                        modifications.add(itemTo.getItemId());
                        continue;
                    } else {
                        // Unchanged: the old instance is kept here for reuse in the pass below.
                        itemsFromMap.put(itemFrom.getItemId(), itemFrom);
                    }
                } else {
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item removed " + itemFrom.getType() + " " + itemFrom.getKey());
                    }
                    itemFrom.deactivateUpdate();
                    itemFrom.terminate();
                }
            }

            // Walks the new list so its order is kept; set replaces entries in place, so the size
            // never changes.
            for (int i = 0; i < playlistItems.size(); i++) {
                final PlaylistItem<?> itemNew = playlistItems.get(i);
                final PlaylistItem<?> itemOld = itemsFromMap.get(itemNew.getItemId());
                if (itemOld != null) {
                    playlistItems.set(i, itemOld);
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item unchanged " + itemOld.getType() + " " + itemOld.getKey());
                    }
                } else {
                    if (isLogDebug()) {
                        if (modifications.contains(itemNew.getItemId())) {
                            logDebug("PLAYLIST item changed " + itemNew.getType() + " " + itemNew.getKey());
                        } else {
                            logDebug("PLAYLIST item added " + itemNew.getType() + " " + itemNew.getKey());
                        }
                    }
                }
            }

        } else {
            // There is no previous model, so every new item is fresh and is only logged.
            if (isLogDebug()) {
                for (int i = 0; i < playlistItems.size(); i++) {
                    logDebug("PLAYLIST created " + playlistItems.get(i).getType() + " " + playlistItems.get(i).getKey());
                }
            }
        }
        immutablePlaylistItems = null;
    }

    /**
     * Compares all subitems,
     * If any item differs, then full modification is required
     */
    public boolean modified(PlaylistItemsModel playlistNew) {
        // Order-sensitive: the same items in a different order, a changed key or a changed channel
        // time all count as modified.
        if (this == playlistNew) return false;
        if (playlistNew == null) return true;

        if (!ObjectUtils.equals(this.playlistKey, playlistNew.playlistKey)) return true;
        if (this.channelTime != playlistNew.channelTime) return true;

        if (this.playlistItems.size() != playlistNew.playlistItems.size()) {
            return true;
        }

        for (int i = 0; i < this.playlistItems.size(); i++) {
            PlaylistItem<?> currentItem = playlistItems.get(i);
            PlaylistItem<?> newItem = playlistNew.playlistItems.get(i);
            if (currentItem.modified(newItem)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getDownloadStatus(downloadStatusSnapshot);
        }
    }

}
