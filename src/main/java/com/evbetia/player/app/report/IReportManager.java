package com.evbetia.player.app.report;

import com.evbetia.collector.data.IAggregatableReportEntry;

/**
 * Collects play and event reports of the screen for the report collector.
 */
public interface IReportManager {

    /**
     * Reports the play of a media within a widget of a composite creative.
     */
    void reportPlay(
            String screenKey,
            String mainPlaylistKey,
            String playlistKey,
            String compositeCreativeKey,
            String mediaKey,
            String widgetName,
            int w,
            int h,
            String flags,
            long duration,
            int count,
            int clickCount
    );

    /**
     * Reports the play of a creative.
     */
    void reportPlay(
            String screenKey,
            String mainPlaylistKey,
            String playlistKey,
            String creativeKey,
            long duration,
            int count
    );

    /**
     * Reports occurrences of an event.
     */
    void reportEvent(
            String screenKey,
            String eventType,
            long count
    );

    /**
     * Queues a ready-made report entry.
     */
    void reportPlay(IAggregatableReportEntry<?> reportEntry);
}
