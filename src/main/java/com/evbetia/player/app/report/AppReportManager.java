/*
 * Turns play and event reports into timestamped report entries and hands them to a background
 * queue worker while reporting is enabled in the app context. init must run first: it builds a
 * single-thread executor through the update manager, stores the context and starts the queue only
 * when reporting is on, and shutdown stops that queue and clears both references. The builder
 * methods each stamp an entry with the default time provider's current time and pass it to the
 * single-entry reportPlay, the one place where entries reach the queue.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.TimeProvider;

import java.util.concurrent.ScheduledExecutorService;

public class AppReportManager extends Loggable implements IReportManager {

    IAppContext appContext;
    ReportQueueWorker reportQueue;


    ScheduledExecutorService executor;

    public void init(IAppContext appContext) {
        logDebug("initializing report manager");

        // The executor is named after this class's simple name and is only ever handed to the
        // report queue worker below.
        executor = appContext.getUpdateManager().createSingleThreadExecutor(getClass().getSimpleName(), 2);
        appContext.getUpdateManager().detachExecutor(executor);

        this.appContext = appContext;

        // When reporting is off, reportQueue stays null; the per-call enabled checks keep that
        // from producing "no report queue" errors.
        if (appContext.isReportingEnabled()) {
            reportQueue = new ReportQueueWorker(executor);
            reportQueue.start(appContext);
        } else {
            logDebug("reporting is disabled");
        }
    }

    public void shutdown(IAppContext appContext) {
        logDebug("stopping report manager");
        // The null check covers an init that ran with reporting disabled, where no queue was
        // started.
        if (reportQueue!=null)
            reportQueue.stop(appContext);

        reportQueue = null;
        this.appContext = null;
    }

    @Override
    public void reportPlay(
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
    ) {
        // Checking the flag here, and not only in reportPlay(entry), avoids building an entry that
        // would be thrown away.
        if (appContext.isReportingEnabled()) {
            MediaReportEntry reportEntry = new MediaReportEntry(
                    TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime(),
                    screenKey,
                    mainPlaylistKey,
                    playlistKey,
                    compositeCreativeKey,
                    mediaKey,
                    widgetName,
                    w,
                    h,
                    flags,
                    duration,
                    count,
                    clickCount
            );

            reportPlay(reportEntry);
        }
    }

    @Override
    public void reportPlay(
            String screenKey,
            String mainPlaylistKey,
            String playlistKey,
            String creativeKey,
            long duration,
            int count
    ) {
        if (appContext.isReportingEnabled()) {
            // The shorter MediaReportEntry constructor is used, with null after the creative key
            // and no widget name, size, flags or click count.
            MediaReportEntry reportEntry = new MediaReportEntry(
                    TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime(),
                    screenKey,
                    mainPlaylistKey,
                    playlistKey,
                    creativeKey,
                    null,
                    duration,
                    count
            );

            reportPlay(reportEntry);
        }
    }

    @Override
    public void reportEvent(
            String screenKey,
            String eventType,
            long count
    ) {
        if (appContext.isReportingEnabled()) {
            EventReportEntry reportEntry = new EventReportEntry(
                    TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime(),
                    screenKey,
                    eventType,
                    count
            );

            // Event entries share the media path because reportPlay accepts any aggregatable
            // entry.
            reportPlay(reportEntry);
        }
    }

    @Override
    public void reportPlay(IAggregatableReportEntry<?> reportEntry) {
        if (appContext.isReportingEnabled()) {
            // The flag is checked again because entries can be passed in directly, bypassing the
            // builders above.
            if (reportQueue != null) {
                reportQueue.add(reportEntry);
            } else {
                logError("no report queue");
            }
        }
    }
}
