package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Scrolls tweets through the widget box.
 */
public class TwitterScrollWidget extends RollingTextWidgetBase<TwitterScrollWidgetModel> {
}
