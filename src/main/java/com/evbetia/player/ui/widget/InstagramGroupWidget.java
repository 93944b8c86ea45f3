/*
 * Plays an Instagram group as a slideshow, restarting the item sequence from the model's media
 * widgets on each model update before the base handles the rest. With no model or no collection,
 * the current items stay.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramGroupWidget extends SlideshowWidgetBase<InstagramGroupWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends InstagramGroupWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            InstagramGroupWidgetModel model = getModel();
            WidgetCollection source = model != null ? model.getMediaWidgets() : null;
            if (source != null) init(source.getIterator());
        }
        super.updateItemView(updateInfo);
    }

}
