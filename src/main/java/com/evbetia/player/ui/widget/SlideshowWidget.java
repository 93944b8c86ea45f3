/*
 * Slideshow over the model's children. Every update with a model, even one reporting no change,
 * builds a new ListWidgetModelIterator with the model's shuffle flag and re-initialises the base
 * with it and the play count before the base update runs. Text passes through
 * FacebookGraph.getSafeMessage and then the base filter, and a shared-store setting decides
 * whether incomplete slides are skipped.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

@SuppressWarnings("JavadocReference")
public class SlideshowWidget extends SlideshowWidgetBase<SlideshowWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends SlideshowWidgetModel> updateInfo) {

        final SlideshowWidgetModel model = getModel();

        if (model != null) {

            final ListWidgetModelIterator iterator = new ListWidgetModelIterator (true);

            iterator.setShuffle (model.shuffle);
            iterator.setItems (model.getChildren ());

            super.init (iterator, true, model.playCount);
        }

        super.updateItemView(updateInfo);
    }

    @Override
    protected String getSafeMessage(final String text) {

        return super.getSafeMessage(FacebookGraph.getSafeMessage(text));
    }

    @Override
    protected boolean skipIncompleteSlides() {

        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }
}
