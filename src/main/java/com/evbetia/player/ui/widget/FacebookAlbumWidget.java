/*
 * Shows a Facebook album's media as a slideshow, rebuilding the item sequence from the model's
 * media collection whenever an update arrives. Displayed text goes through Facebook-specific
 * cleanup before the base slideshow's own.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumWidget extends SlideshowWidgetBase<FacebookAlbumWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends FacebookAlbumWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            FacebookAlbumWidgetModel model = getModel();
            WebMediaCollection source = model != null ? model.getMedia() : null;
            if (source != null) init(source.getIterator());
        }
        super.updateItemView(updateInfo);
    }

    @Override
    protected String getSafeMessage(String text) {
        return super.getSafeMessage(FacebookGraph.getSafeMessage(text));
    }
}
