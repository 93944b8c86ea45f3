/*
 * Shows a web image aligned to the start. Once loaded, the view shrinks to the image's own size
 * only when the model box is larger in both directions, e.g. an 800x600 box and a 400x300 image
 * give 400x300.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

public class WebImageStandaloneWidget extends ImageWidgetBase<WebImageWidgetModel> {

    @Override
    public void onLoadSuccess() {

        if(getModel().height > view.getOriginalHeight() && getModel().width > view.getOriginalWidth()){
            view.setDimensions(view.getOriginalWidth(), view.getOriginalHeight());
        }

        setScaleType(ScaleAlignment.FIT_START);
    }

}
