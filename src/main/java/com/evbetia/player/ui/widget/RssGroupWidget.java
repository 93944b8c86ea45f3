/*
 * Slideshow whose slides come from the model's media widget collection. On each update that
 * reports a change, the base slideshow is re-initialised with a fresh iterator over that
 * collection, and only then does the base update run.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

@SuppressWarnings("JavadocReference")
public class RssGroupWidget extends SlideshowWidgetBase<RssGroupWidgetModel> {

	@Override
    protected void updateItemView(ModelUpdateInfo<? extends RssGroupWidgetModel> updateInfo) {
		
		if (updateInfo.hasUpdate()) {

			final RssGroupWidgetModel model = getModel();
			final WidgetCollection mediaWidgets = (model != null) ? model.getMediaWidgets() : null;

			if (mediaWidgets != null) {

				super.init(mediaWidgets.getIterator());
			}
		}

		super.updateItemView(updateInfo);
	}
}
