/*
 * Plays a Facebook album group as a slideshow: on each model update it restarts the item sequence
 * from the model's media widgets, then lets the slideshow base finish the update. With no model or
 * no collection, the items already playing are kept.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumGroupWidget extends SlideshowWidgetBase<FacebookAlbumGroupWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends FacebookAlbumGroupWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            FacebookAlbumGroupWidgetModel model = getModel();
            WidgetCollection source = model != null ? model.getMediaWidgets() : null;
            if (source != null) init(source.getIterator());
        }
        super.updateItemView(updateInfo);
    }
}
