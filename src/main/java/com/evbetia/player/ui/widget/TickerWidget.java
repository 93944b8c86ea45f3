package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Scrolls ticker entries through the widget box.
 */
public class TickerWidget extends RollingTextWidgetBase<TickerWidgetModel> {
}
