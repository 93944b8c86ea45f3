package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Scrolls the items of an RSS feed through the widget box.
 */
public class RssScrollWidget extends RollingTextWidgetBase<RssScrollWidgetModel> {
}
