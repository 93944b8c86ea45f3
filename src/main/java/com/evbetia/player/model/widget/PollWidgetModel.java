package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.BrowserWidgetModel;

/**
 * Poll widget: shows the poll page at its url, reloaded periodically.
 */
public class PollWidgetModel extends BrowserWidgetModel<PollWidgetModel> {
}
