/*
 * Holds the top-level playlist configuration: a list of playlists, of which the first is treated
 * as the main one, plus social audit items and a breakpoint interval. Lifecycle calls are passed
 * to every playlist, which passes them to its items, and loading, retry and download status are
 * gathered the same way. getStartItems picks the first item to show through a PlaylistRotator,
 * optionally resuming from the playlist and item keys that setRecentPlaylistItem saved in the
 * player store. On reload, mergeFromOld matches playlists by key and hands each matched pair to
 * PlaylistItemsModel.mergeFromOld.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.SocialAudit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class PlaylistModel extends ModelElement<PlaylistModel> {
    @Expose
    Long confModified;
    @Expose
    private List<PlaylistItemsModel> playlists;
    @Expose
    private List<SocialAuditItemModel> socialAuditItems;
    /**
     * Stored in minutes; getBreakpointInterval returns milliseconds, so the default of 3 gives
     * 180000.
     */
    @Expose
    private Integer breakpointInterval = 3;
    /**
     * Cached read-only view of playlists; volatile, so a view built or cleared on one thread is
     * seen by other threads.
     */
    private volatile List<PlaylistItemsModel> immutablePlaylists;
    @Expose
    String confKey;
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    /**
     * Player store keys for the resume position, written by setRecentPlaylistItem and read by
     * getRecentPlaylistKey and getRecentPlaylistItemKey.
     */
    private static final String LAST_PLAYLIST_KEY = "lastPlaylistKey";
    private static final String LAST_PLAYLIST_ITEM_KEY = "lastPlaylistItemKey";

    // empty constructor to allow instantiation
    @SuppressWarnings("unused")
    public PlaylistModel() {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    public long getBreakpointInterval() {
        return breakpointInterval * 60000;
    }

    public void setupPlaylist(ScreenModel screen) {
        for (PlaylistItemsModel item : getPlaylists()) {
            item.setupPlaylist(screen);
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        if (getPlaylists().size() == 0) {
            setErrorText("no items to display");
        }
        // Every playlist gets the same starting order, one above the model's own (order 3 gives
        // 4), and numbers its items upward from there.
        order++;
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.init(order);
        }
        // init ends by running one update pass over the whole tree.
        runUpdate();
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        // Social audit items are handed to SocialAudit before any playlist preloads.
        SocialAudit.setSocialAuditItems(getSocialAuditItems());

        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.preload(order);
            // Playlists' own preload orders are spaced 100000 apart, so order 7 gives 7, 100007
            // and 200007.
            order += 100000;
        }
    }

    public List<PlaylistItem<?>> getStartItems() {
        PlaylistItem<?> item = null;
        // Without the start-on-slide-ready setting, no rotator is built and null is returned.
        if (appContext.getSharedStore().isStartOnSlideReady()) {
            PlaylistRotator rotator = new PlaylistRotator(this);
            // The saved position is used only when resuming is enabled and a playlist key was
            // stored; the item key is passed to seekTo as it is, even if null.
            if (appContext.getSharedStore().isResumePlaylist() && getRecentPlaylistKey() != null) {
                String playlistKey = getRecentPlaylistKey();
                String itemKey = getRecentPlaylistItemKey();
                rotator.seekTo(playlistKey, itemKey);
                rotator.nextItem();
                item = rotator.getItem();
                // If the resumed item is missing or not allowed to play, the rotator is reset
                // before the item is read again.
                if (item == null || !item.isAllowedToPlay()) {
                    rotator.reset();
                    item = rotator.getItem();
                    if (item != null) {
                        setRecentPlaylistItem(item.getPlaylistKey(), item.getKey());
                    }
                }
            } else {
                rotator.nextItem();
                item = rotator.getItem();
            }
        }
        // The result is a one-element list, or null rather than an empty list when no item was
        // found.
        if (item != null) {
            List<PlaylistItem<?>> result = new ArrayList<>();
            result.add(item);
            return result;
        }
        return null;
    }

    public String getRecentPlaylistKey() {
        return appContext.getPlayerStore().getString(LAST_PLAYLIST_KEY);
    }

    public String getRecentPlaylistItemKey() {
        return appContext.getPlayerStore().getString(LAST_PLAYLIST_ITEM_KEY);
    }


    /**
     * Stores the position that getStartItems resumes from when resuming is enabled.
     */
    public void setRecentPlaylistItem(String playlistKey, String itemKey) {
        appContext.getPlayerStore().putString(LAST_PLAYLIST_KEY, playlistKey);
        appContext.getPlayerStore().putString(LAST_PLAYLIST_ITEM_KEY, itemKey);
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        // Playlists stop updating before the model itself, and terminate below follows the same
        // order.
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.runUpdate();
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        boolean isLoadingFinishedNow = isLoadComplete();
        if (isLoadingFinishedNow) {
            // Same caching as in PlaylistItemsModel: once every playlist has reported finished,
            // later calls skip the scan until retryFailedDownloads clears the flag.
            if (!isLoadingChildrenFinished) {
                // all children are loaded
                for (PlaylistItemsModel playlist : getPlaylists()) {
                    if (!playlist.isLoadingElementsFinished()) {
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
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.getLoadingElements(loadingList);
        }
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylists());
    }

    @Override
    public boolean retryFailedDownloads() {
        boolean result = false;
        if (childrenRetry.retryFailedDownloads(getPlaylists())) {
            // Forces the next isLoadingElementsFinished call to recheck every playlist.
            isLoadingChildrenFinished = false;
            result = true;
        }
        return result;
    }

    public List<PlaylistItemsModel> getPlaylists() {
        if (playlists != null) {
            if (immutablePlaylists == null) {
                immutablePlaylists = Collections.unmodifiableList(playlists);
            }
            return immutablePlaylists;
        }
        return Collections.emptyList();
    }

    public String getMainPlaylistKey() {
        // The first playlist is the main one; null is returned when there are none.
        if (playlists != null && !playlists.isEmpty()) {
            return playlists.get(0).getPlaylistKey();
        }
        return null;
    }

    public List<PlaylistItem<?>> getMainPlaylistItems() {
        PlaylistItemsModel playlist = getMainPlaylist();
        // Falls back to an empty list when there is no main playlist.
        return playlist != null ? playlist.getPlaylistItems() : Collections.emptyList();
    }

    public PlaylistItemsModel getMainPlaylist() {
        return playlists != null && !playlists.isEmpty() ? playlists.get(0) : null;
    }

    /**
     * Matches by playlist key. A new playlist with an old counterpart takes over that
     * counterpart's unchanged items, old playlists missing from the new model are deactivated and
     * terminated, and new playlists without a counterpart stay as parsed. The new
     * PlaylistItemsModel objects themselves are always kept.
     */
    public void mergeFromOld(PlaylistModel oldPlaylist) {
        if (oldPlaylist != null && oldPlaylist.playlists != null) {
            final Map<String, PlaylistItemsModel> toMap = new HashMap<>(playlists.size());

            for (PlaylistItemsModel playlistNew : playlists) {
                // If two playlists share a key, the later one wins in the map.
                toMap.put(playlistNew.getPlaylistKey(), playlistNew);
            }

            for (PlaylistItemsModel playlistOld : oldPlaylist.playlists) {
                PlaylistItemsModel playlistNew = toMap.get(playlistOld.getPlaylistKey());
                if (playlistNew != null) {
                    playlistNew.mergeFromOld(playlistOld);
                } else {
                    if (isLogDebug()) {
                        logDebug("PLAYLIST removed " + playlistOld.getPlaylistKey());
                    }
                    playlistOld.deactivateUpdate();
                    playlistOld.terminate();
                }
            }
        }
        immutablePlaylists = null;
    }

    /**
     * Compares all subitems,
     * If any item differs, then full modification is required
     */
    public boolean modified(PlaylistModel playlistModelNew) {
        // Order-sensitive: a different main key, a missing list on either side, a different count
        // or breakpoint interval, or any playlist differing at the same index counts as modified.
        if (this == playlistModelNew) return false;
        if (playlistModelNew == null) return true;

        if (!ObjectUtils.equals(this.getMainPlaylistKey(), playlistModelNew.getMainPlaylistKey())) return true;

        if (this.playlists == null || playlistModelNew.playlists == null) {
            return true;
        }

        if (this.playlists.size() != playlistModelNew.playlists.size()
                || !ObjectUtils.equals(this.breakpointInterval, playlistModelNew.breakpointInterval)) {
            return true;
        }

        for (int i = 0; i < this.playlists.size(); i++) {
            PlaylistItemsModel currentPlaylist = playlists.get(i);
            PlaylistItemsModel playlistItemsModelNew = playlistModelNew.playlists.get(i);
            if (currentPlaylist.modified(playlistItemsModelNew)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        for (PlaylistItemsModel playlist : getPlaylists()) {
            playlist.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    public List<SocialAuditItemModel> getSocialAuditItems() {
        return socialAuditItems;
    }

    public void setSocialAuditItems(List<SocialAuditItemModel> socialAuditItems) {
        this.socialAuditItems = socialAuditItems;
    }

}
