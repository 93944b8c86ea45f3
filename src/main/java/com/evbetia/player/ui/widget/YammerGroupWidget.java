/*
 * Plays a Yammer group's media widgets as a slideshow. When an update arrives, the slideshow is
 * initialised again from the model's current media widget collection before the base update runs,
 * so the base class works on the new items; with no model or no collection, init is skipped.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class YammerGroupWidget extends SlideshowWidgetBase<YammerGroupWidgetModel> {
    @Override
    protected void updateItemView(ModelUpdateInfo<? extends YammerGroupWidgetModel> updateInfo) {

        if (updateInfo.hasUpdate()) {

            YammerGroupWidgetModel m = getModel();
            WidgetCollection mediaWidgets = null;

            if (m != null) {

                mediaWidgets = m.getMediaWidgets();

                if (mediaWidgets != null) {
                    init(mediaWidgets.getIterator());
                }
            }
        }

        super.updateItemView(updateInfo);
    }
}
