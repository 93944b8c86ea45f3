/*
 * Plays an Instagram model's media as a slideshow, rebuilding the item sequence from its media
 * collection on each update, then deferring to the slideshow base. Missing model or media leaves
 * playback unchanged.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramWidget extends SlideshowWidgetBase<InstagramWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends InstagramWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            InstagramWidgetModel model = getModel();
            WebMediaCollection source = model != null ? model.getMedia() : null;
            if (source != null) init(source.getIterator());
        }
        super.updateItemView(updateInfo);
    }
}
