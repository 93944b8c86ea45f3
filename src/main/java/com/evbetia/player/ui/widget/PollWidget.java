/*
 * Browser-based poll widget that reloads on an interval, falling back to a default when none is
 * set.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

public class PollWidget extends BrowserWidget<PollWidgetModel> {

    @Override
    protected int getReloadInterval() {
        int interval = super.getReloadInterval();
        // A zero or negative base value, for example 0, becomes 60000 ms.
        if (interval <= 0) {
            interval = 60 * 1000; // 1 min by default
        }
        return interval;
    }
}
