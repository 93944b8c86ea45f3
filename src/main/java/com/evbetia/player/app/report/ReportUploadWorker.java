/*
 * Uploads queued media report files and player monitoring data to a collector, using one
 * single-thread scheduled executor. start builds the collector client, the player info manager and
 * two runners, and each runner reschedules itself only while the executor is still set and not
 * shut down. For monitoring, changed full info goes first, then a changed update, and otherwise a
 * throttled play-state status. stop takes the executor out under the lock, queues one last status
 * send and shuts the pool down. It then waits a bounded time for that send before forcing
 * shutdown.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Reports uploader on player
 */
public class ReportUploadWorker extends Loggable {

    /**
     * Supplies the player id, both report URLs, the report interval and the update manager that
     * creates the executor.
     */
    IAppContext appContext;

    ReportQueueWorker reportQueue;

    UploadMediaReportsRunner uploadMediaReportsRunner;

    UpdateInfoRunner updatePlayerInfoRunner;

    ReportCollectorClient collectorClient;

    /**
     * Null before start and after stop; runners read it through getUploadExecutor and stop
     * rescheduling once it is null or shut down.
     */
    ScheduledExecutorService uploadExecutor;

    // All about monitoring
    PlayerInfoManager playerInfoManager;

    /**
     * stop sets this with getAndSet, so its shutdown sequence runs once per start; start clears it
     * again.
     */
    AtomicBoolean isTerminated = new AtomicBoolean(false);

    /**
     * The last state the collector accepted, or "error" after a non-null response, so the next
     * check treats the state as changed.
     */
    String lastPlayState = "";

    /**
     * Realtime of the last status attempt, pushed forward after failures to delay the next
     * attempt.
     */
    long lastStateUpdate = 0;

    int statusFailCount = 0;

    /**
     * Set from outside; while false the media runner skips uploads and only checks the flag again
     * every 10 s.
     */
    AtomicBoolean isMediaReportUploadActive = new AtomicBoolean(true);

    /**
     * Set in start: 480000 ms (8 minutes) is the longest gap before an unchanged status is sent
     * again; the monitor runner repeats every 8000 ms; the media period comes from the context.
     */
    long monitorUpdateMaxInterval;
    long monitorPeriod;
    long reportPeriod;

    public ReportUploadWorker() {
    }

    /**
     * Synchronized so runners on the executor thread see the reference that start writes and stop
     * clears.
     */
    synchronized ScheduledExecutorService getUploadExecutor() {
        return uploadExecutor;
    }

    synchronized ReportQueueWorker getReportQueue() {
        return reportQueue;
    }

    synchronized
    void start(ReportQueueWorker reportQueue, IAppContext appContext) {

        // A non-null media runner marks the worker as started, so a second start only logs a
        // warning; stop nulls it to allow a restart.
        if(uploadMediaReportsRunner == null) {
            // The client's clock delegates to the shared default time provider.
            this.collectorClient = new ReportCollectorClient(appContext.getPlayerInfo().getPlayerId(), new ReportCollectorClient.ITimeProvider() {
                @Override
                public long getCurrentTime() {
                    return TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
                }
            });
            this.appContext = appContext;

            this.reportQueue = reportQueue;

            // The manager is kept across stop and reused by a later start, so it keeps what was
            // last uploaded.
            if(this.playerInfoManager == null) {
                this.playerInfoManager = new PlayerInfoManager();
                this.playerInfoManager.init();
            }

            this.uploadMediaReportsRunner = new UploadMediaReportsRunner();
            this.updatePlayerInfoRunner = new UpdateInfoRunner();

            logInfo("starting report uploader");
            logInfo("monitor report=" + appContext.getMonitorReportUrl());
            logInfo("media report=" + appContext.getMediaReportUrl());

            // createExecutor reads appContext, so the field must be assigned before this call.
            this.uploadExecutor = createExecutor();

            // Reset so that after a restart, stop can run again and wait for a new termination
            // send.
            isTerminated.set(false);
            terminateRunnerExecuted = false;

            monitorUpdateMaxInterval = 8 * 60000;
            monitorPeriod = 8000;
            reportPeriod = appContext.getReportInterval();

            // The first media upload runs after 20 s and the first monitor update after 1 s; after
            // that each runner schedules itself.
            uploadExecutor.schedule(uploadMediaReportsRunner, 20 * 1000, TimeUnit.MILLISECONDS);
            uploadExecutor.schedule(updatePlayerInfoRunner, 1000, TimeUnit.MILLISECONDS);

            if (isLogDebug()) {
                logDebug("report uploader started");
            }
        } else {
            logWarning("start: already started");
        }

    }

    /**
     * Set by the terminate task when it ends; volatile because stop polls it from the calling
     * thread.
     */
    volatile boolean terminateRunnerExecuted = false;

    /**
     * The lock is held only while the executor reference is swapped, so runners calling the
     * synchronized getters during the long waits are not blocked.
     */
    void stop(IAppContext appContext) {
        if(!isTerminated.getAndSet(true)) {

            ScheduledExecutorService uploadExecutor;

            synchronized (this) {
                uploadExecutor = this.uploadExecutor;
                // Clearing the field first makes runners that are already running skip their next
                // reschedule.
                this.uploadExecutor = null;
            }

            if(uploadExecutor != null) {
                if (isLogDebug()) {
                    logDebug("stopping report uploader...");
                }

                // send termination state
                uploadExecutor.execute(new UpdateMonitorTerminateRunner());
                // The terminate task is queued before shutdown because a shut-down executor
                // rejects new tasks; shutdown still lets already queued tasks run.
                uploadExecutor.shutdown();


                boolean shutdownComplete;
                try {
                    // Polls up to 100 times with 100 ms waits (about 10 s at most), logging on
                    // every 20th round, until the terminate task sets its flag.
                    for(int i = 0; i < 100 && !terminateRunnerExecuted; i++) {
                        if(i % 20 == 0) {
                            logTrace("waiting for pool termination");
                        }
                        uploadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
                    }

                    // Records whether the send finished in time, so a later completion during
                    // forced shutdown can be logged as sent.
                    shutdownComplete = terminateRunnerExecuted;
                    if(!terminateRunnerExecuted) {
                        logWarning("termination status send didn't complete gracefully");
                    }

                    if(!uploadExecutor.isTerminated()) {
                        // Interrupts running tasks and drops queued ones, then waits 2 s and, if
                        // still not terminated, up to 30 s more.
                        uploadExecutor.shutdownNow();
                        uploadExecutor.awaitTermination(2, TimeUnit.SECONDS);

                        if(!uploadExecutor.isTerminated()) {
                            if (isLogDebug()) {
                                logDebug("upload executor didn't shut down gracefully, waiting more");
                            }
                            uploadExecutor.awaitTermination(30, TimeUnit.SECONDS);

                            if (isLogDebug()) {
                                logDebug("upload executor didn't shut down gracefully, giving up");
                            }
                        }
                    }

                    if(!shutdownComplete && terminateRunnerExecuted) {
                        logInfo("termination status finally sent gracefully");
                    }
                } catch (Exception ex) {
                    logError("report upload executor termination error", ex);
                    uploadExecutor.shutdownNow();
                }
                logInfo("report uploader stopped");
                this.uploadMediaReportsRunner = null;
                this.updatePlayerInfoRunner = null;
            } else {
                logWarning("stop: not running");
            }

        }
    }

    public boolean isTerminated() {
        return isTerminated.get();
    }

    /**
     * Passes the queue's file iterator to the client in one call; a failure is only logged, and
     * the next scheduled run asks the queue again.
     */
    protected void uploadMediaReports() {

        ReportQueueWorker reportQueue = getReportQueue();

        if(reportQueue != null) {
            Iterator<File> uploadFilesIt = reportQueue.getReportFiles();
            if(!uploadFilesIt.hasNext()) {
                if(isLogTrace()) {
                    logTrace("no media reports to upload");
                }
            } else {
                try {
                    collectorClient.uploadMediaReportData(appContext.getMediaReportUrl(), uploadFilesIt);
                } catch (Exception ex) {
                    logClientError("error uploading media reports ", ex);
                }
            }
        }
    }

    /**
     * Changed full info takes priority; after it uploads, any changed update is only marked as
     * uploaded, not sent. A status is sent only when neither changed. On a failed upload nothing
     * is marked, so the next tick tries again.
     */
    protected void updatePlayerInfo() {

        IMonitorPlayerInfo info = this.playerInfoManager.getLastPlayerInfoIfChanged();

        if(info != null) {

            if(uploadMonitorData(info)) {
                playerInfoManager.setLastUploadedPlayerInfo(info);

                IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();

                if(update != null) {
                    playerInfoManager.setLastUploadedPlayerUpdate(update);
                }

                if (isLogTrace()) {
                    logTrace("uploaded monitor info");
                }
            }

        } else {
            IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();

            if(update != null) {
                if(uploadMonitorData(update)) {
                    playerInfoManager.setLastUploadedPlayerUpdate(update);

                    if (isLogTrace()) {
                        logTrace("uploaded monitor update");
                    }
                }
            } else {
                updateMonitorStatus();
            }
        }

    }

    protected void updateMonitorStatus() {

        String playState = playerInfoManager.getPlayerState();

        long lastStateUpdateDelta = TimeProvider.elapsedRealtime() - lastStateUpdate;

        // Sends when the state changed and more than 5000 ms passed since the last attempt, or
        // when more than monitorUpdateMaxInterval passed in any case. Example: "playing" to
        // "paused" 3 s after a send is skipped; at 6 s it is sent.
        if(! ( (!StringUtils.equals(playState, lastPlayState) && lastStateUpdateDelta > 5000) || lastStateUpdateDelta > monitorUpdateMaxInterval)) {

            if (isLogTrace() && !StringUtils.equals(playState, lastPlayState)) {
                logTrace("monitor status change is in update delta, skipping (" + lastPlayState + "->" + playState + ")");
            }

        } else {

            // No status is sent until the manager reports a full player info upload.
            if(playerInfoManager.hasUploadedPlayerInfo()) {
                // The time is taken before the call, so a failed call still counts as an attempt
                // for the throttle.
                lastStateUpdate = TimeProvider.elapsedRealtime();

                try {

                    String result = collectorClient.updateMonitorStatus(appContext.getMonitorReportUrl(), playState);
                    // A null result means the collector accepted the status.
                    if(result == null) {
                        lastPlayState = playState;

                        if (isLogTrace()) {
                            logTrace("sent monitor status '" + playState + "'");
                        }
                    } else {

                        lastPlayState = "error";
                        // Moving the last attempt 60 s ahead means a changed state is resent only
                        // once now exceeds the attempt time plus 65 s.
                        lastStateUpdate += 60000;

                        // Only this response sets info to forced; any other non-null response is
                        // thrown into the catch below, which adds 10 s more, 70 s in total.
                        if (result.equals("monitor.info.request")) {
                            if (isLogTrace()) {
                                logTrace("monitor upload returned MONITOR_REQUEST_INFO, set info to forced");
                            }
                            playerInfoManager.setInfoForced(true);
                        } else {
                            throw new Exception("unexpected status update response " + result);
                        }
                    }
                } catch (Exception ex) {

                    // After a transport failure, a changed state waits more than 15 s from the
                    // attempt before it is sent again.
                    lastStateUpdate += 10000;

                    logClientError("error updating monitor player status ", ex);
                }
            } else {
                if (isLogTrace() && !StringUtils.equals(playState, lastPlayState)) {
                    logTrace("monitor status change is in update delta, skipping (" + lastPlayState + "->" + playState + ")");
                }
            }

        }

    }

    /**
     * Returns true only when the client call returns normally. IO errors are logged at debug level
     * only once the time provider has server time. A false result leaves the manager's
     * last-uploaded value unchanged.
     */
    private boolean uploadMonitorData(IMonitorPlayerUpdate playerData) {
        try {
            collectorClient.uploadMonitorInfoData(appContext.getMonitorReportUrl(), playerData);
            return true;
        } catch (IOException ex) {
            if(TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
                logDebug("io error uploading player info " + ex, ex);
            } // else ignore
        } catch (Exception ex) {
            logClientError("error uploading player info ", ex);
		}

        return false;
    }

    protected ScheduledExecutorService createExecutor() {
        // The thread runs one priority step above the minimum and is named after the runtime
        // class.
        ScheduledExecutorService exec = appContext.getUpdateManager().createSingleThreadExecutor(getClass().getSimpleName(), Thread.MIN_PRIORITY+1);
        appContext.getUpdateManager().detachExecutor(exec);
        return exec;
    }

    /**
     * IO errors print as a single line on stderr; anything else also prints its stack trace.
     */
    protected void logUploadException(String msg, Throwable t) {
        if(t instanceof IOException) {
            System.err.println(msg + " " + t);
        } else {
            System.err.println(msg);
            t.printStackTrace();
        }
    }

    public void setMediaReportUploadActive(boolean enabled) {
        isMediaReportUploadActive.set(enabled);
    }

    public boolean isMediaReportUploadActive() {
        return isMediaReportUploadActive.get();
    }

    /**
     * The full stack trace is logged only when debug logging is on; otherwise only the exception's
     * string is.
     */
    private void logClientError(String msg, Exception ex) {

        if(!isLogDebug()) {
            logError(msg + " " + ex);
        } else {
            logError(msg, ex);
        }

    }

    class UploadMediaReportsRunner implements Runnable {

        /**
         * Keeps the last active state seen, so each change between active and inactive is logged
         * once.
         */
        AtomicBoolean isUploadWasActive = new AtomicBoolean(true);

        @Override
        public void run() {

            try {

                if(isMediaReportUploadActive()) {

                    if (!isUploadWasActive.get()) {
                        logDebug("media report upload is active");
                        isUploadWasActive.set(true);
                    }

                    uploadMediaReports();

                    ScheduledExecutorService executor = getUploadExecutor();
                    if (executor != null && !executor.isShutdown()) {
                        // Rescheduled after the upload ends, so the report interval is measured
                        // from the end of each run.
                        executor.schedule(this, reportPeriod, TimeUnit.MILLISECONDS);
                    } else {
                        logDebug("executor was shut down, skipping report upload rescheduling");
                    }

                } else {

                    if (isUploadWasActive.get()) {
                        logDebug("media report upload is inactive");
                        isUploadWasActive.set(false);
                    }

                    // check again after 10s
                    ScheduledExecutorService executor = getUploadExecutor();
                    if (executor != null && !executor.isShutdown()) {
                        // While uploads are inactive, the flag is checked again every 10 s.
                        executor.schedule(this, 10000, TimeUnit.MILLISECONDS);
                    }

                }
            } catch (Throwable t) {
                logUploadException("error sending media report", t);
            }

        }
    }

    class UpdateInfoRunner implements Runnable {

        @Override
        public void run() {
            try {

                updatePlayerInfo();

                ScheduledExecutorService executor = getUploadExecutor();
                if (executor != null && !executor.isShutdown()) {
                    // The monitor period is counted from the end of each update, not from its
                    // start.
                    executor.schedule(this, monitorPeriod, TimeUnit.MILLISECONDS);
                } else {
                    logDebug("executor was shut down, skipping monitor info rescheduling");
                }

            } catch (Throwable t) {
                logUploadException("error sending player info", t);
            }
        }
    }

    // one-time task to send terminating status update
    class UpdateMonitorTerminateRunner implements Runnable {
        @Override
        public void run() {
            logTrace("UpdateMonitorTerminateRunner is starting");
            try {
                // Skips the send if a termination send already finished since start.
                if(!terminateRunnerExecuted) {
                    // The same throttle applies, so an unchanged state within the interval sends
                    // nothing here.
                    updateMonitorStatus();
                }
            } catch (Throwable t) {
                logUploadException("error sending termination status", t);
            }

            // Set even after a failure, so stop stops waiting either way.
            terminateRunnerExecuted = true;

            logTrace("UpdateMonitorTerminateRunner is finished");
        }
    }

}
