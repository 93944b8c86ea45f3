/*
 * Plays an FTP media list as a slideshow and, when auto-adjust duration is on, holds the playlist
 * slide until the list has been shown once, then advances the playlist itself. The first update
 * starts playback on currentItems; later updates wait in pendingItems until assignNextItem swaps
 * them in. isFinished marks that the list ended, drives getAutoDuration and is cleared by start.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.ftp.FtpMedia;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;

public class FtpWidget extends SlideshowWidgetBase<FtpWidgetModel> {

    ListWidgetModelIterator currentItems;
    ListWidgetModelIterator pendingItems;
    boolean isFinished = false;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends FtpWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            FtpWidgetModel model = getModel();
            WebMediaCollection source = model != null ? model.getMedia() : null;
            if (source != null) {
                // A list already playing is not replaced mid-run; the new one waits for the end of
                // the current pass.
                if (currentItems != null){
                    pendingItems = new ListWidgetModelIterator(source.getListIterator());
                    pendingItems.resetIndex();
                    // Looping is the inverse of auto-adjust: an auto-adjusting list plays once so
                    // its end can be detected.
                    pendingItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                } else {
                    currentItems = new ListWidgetModelIterator(source.getListIterator());
                    currentItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                    init(currentItems, !model.isAutoAdjustCreativeDuration(), 0);
                }
                approximateDuration();
            }
        }
        super.updateItemView(updateInfo);
    }

    private void approximateDuration() {
    }

    @Override
    protected boolean skipIncompleteSlides() {
        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }

    @Override
    protected boolean assignNextItem(boolean backward) {
        // Swaps only at the last item and only once loading is done, so the playing list is never
        // cut short and playback never moves into a half-loaded list.
        if (pendingItems != null && (itemIterator.isLastItem() && pendingItems.isLoadingFinished())) {
            currentItems = pendingItems;
            pendingItems = null;
            itemIterator = currentItems;
            approximateDuration();
        }
        boolean result;
        // At the end of a non-looping pass this advances the playlist instead of wrapping, but
        // only if this root's presenter is the playlist's current item; either way false is
        // returned and no next item is assigned.
        if (itemIterator.isLastItem() && getModel().isAutoAdjustCreativeDuration() &&
                getRoot().getParentPresenter()!= null) {
            PlaylistPresenter playlistPresenter = getRoot().getParentPresenter().getPlaylistPresenter();
            if (playlistPresenter.getCurrentItemPresenter() == getRoot().getParentPresenter()) {
                isFinished = true;
                getRoot().getParentPresenter().getPlaylistPresenter().switchToNextSlide();
            }
            result = false;
        } else {
            result = super.assignNextItem(backward);
        }
        return result;
    }

    @Override
    public long getAutoDuration() {
        // With auto-adjust on, Long.MAX_VALUE keeps the slide running until the list is done; 0
        // after that. A looping list leaves the slide's duration alone.
        return isFinished || !getModel().isAutoAdjustCreativeDuration() ? 0 : Long.MAX_VALUE;
    }

    @Override
    protected void deactivateOnStop() {
    }

    @Override
    public void destroy() {
        // With deactivateOnStop left empty, update deactivation happens here, ahead of the base
        // teardown.
        deactivateUpdate();
        super.destroy();
    }

    @Override
    public void start() {
        // Cleared so a restarted slide reports Long.MAX_VALUE again until its list finishes.
        isFinished = false;
        super.start();
    }

    static public class FtpImageWidget extends ImageWidgetBase<FtpMedia> {}
    static public class FtpVideoWidget extends VideoWidgetBase<FtpMedia> {}
}
