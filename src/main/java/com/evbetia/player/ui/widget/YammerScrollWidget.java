package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Scrolls Yammer messages through the widget box.
 */
public class YammerScrollWidget extends RollingTextWidgetBase<YammerScrollWidgetModel> {
}
