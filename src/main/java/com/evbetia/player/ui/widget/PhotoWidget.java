/*
 * Image widget that, when a play ends, sends the play time, play count and click count for its
 * model to the root widget.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.MediaWidgetModel;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class PhotoWidget extends ImageWidgetBase<PhotoWidgetModel> {

    @Override
    protected void reportPlayEnd() {
        AppContext.logger().debug(this, "reportPlayEnd");

        TimeCounter counter = getPlayCounter();
        counter.end();

        AppContext.logger().debug(this, "playCounter=" + counter);

        final IWidgetContainer parent = getParent();
        RootWidget rootWidget = parent != null ? parent.getRoot() : null;
        // Reports only with a reachable root that has reporting enabled and at least one play or
        // click; otherwise the click count stays for a later report.
        if (parent != null && parent.getRoot() != null && rootWidget.isPlayReportEnabled() && (counter.getCount() > 0 || clickCount.get() > 0)) {
            MediaWidgetModel<?> model = (MediaWidgetModel) getModel();
            boolean aggregateClicks = model.touch != null && model.touch.aggregateClicks;
            String aggregateClicksName = model.touch != null ? model.touch.aggregateClicksName : null;
            // Clicks are read and zeroed in one step, so clicks arriving during the report count
            // toward the next one.
            rootWidget.reportPlay(getModel().getKey(), model.name, model.getWidth(), model.getHeight(), aggregateClicks, aggregateClicksName, counter.getTotalTime(), counter.getCount(), clickCount.getAndSet(0));
        }

        // Runs whether or not a report went out, so unreported play time is dropped.
        counter.reset();
    }
}
