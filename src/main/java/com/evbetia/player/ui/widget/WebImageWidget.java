package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

/**
 * Shows one downloaded web image, such as a slide of a Facebook album or an Instagram feed.
 */
public class WebImageWidget extends ImageWidgetBase<WebImage> {
}
