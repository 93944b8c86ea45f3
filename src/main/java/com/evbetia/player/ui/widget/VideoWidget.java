/*
 * Reports one video widget's playback to the root widget when play ends: its key, name, size,
 * touch-aggregation flag and name, total play time, play count and clicks.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class VideoWidget extends VideoWidgetBase<VideoWidgetModel> {

    @Override
    public void reportPlayEnd(TimeCounter playCounter) {

        AppContext.logger().debug(this, "reportPlayEnd");

        final RootWidget root = parent != null ? parent.getRoot() : null;

        // Nothing is reported without a parent and root, when the root has play reporting off, or
        // when the video neither played nor was clicked, e.g. count 0 with 0 clicks.
        if (parent == null || parent.getRoot()==null || !root.isPlayReportEnabled() ||
                (playCounter.getCount() <= 0 && clickCount.get() <= 0)) {

            AppContext.logger().debug(this, "not reporting: parent=" + parent +
                    ", isPlayReportEnabled=" + (root != null && root.isPlayReportEnabled()) +
                    ", playCounter=" + playCounter);

            return;
        }

        //Report for individual video widget.
        VideoWidgetModel m = getModel();

        boolean isTouchWidget = (m.touch != null && m.touch.aggregateClicks);

        String wName = (m.touch != null ? m.touch.aggregateClicksName : null);

        // getAndSet(0) passes the clicks gathered so far and sets the count back to zero, so the
        // next report counts only new clicks.
        root.reportPlay(getModel().getKey(), m.name, m.getWidth(), m.getHeight(), isTouchWidget, wName,
                    playCounter.getTotalTime(), playCounter.getCount(), clickCount.getAndSet(0));
    }
}
