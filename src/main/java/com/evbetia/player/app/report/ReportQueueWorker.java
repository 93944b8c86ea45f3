/*
 * Buffers report entries in memory, keyed by entry key and merged per key, and writes them as
 * report files under the app's storage directory. start creates the play and tmp directories,
 * schedules a server-time wait and a periodic FlushRunner on the supplied executor, and starts a
 * ReportUploadWorker. stop undoes this under the same flushAccessSync lock and queues a final
 * flush. Before its first flush, FlushRunner runs a cleanup of old or excess report files once per
 * process, guarded by static flags. add queues a one-shot flush once more than 1000 keys are
 * waiting, and a failed flush puts the entries back into the map.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

public class ReportQueueWorker extends Loggable {

    // flush interval in seconds
    static final int QUEUE_FLUSH_INTERVAL = 2 * 60;

    /**
     * Once more than this many committed .mpr files exist, cleanup deletes the oldest files until
     * 5000 fewer than the limit remain, which is 10000.
     */
    static final long MAX_FILE_COUNT = 15000;
    /**
     * Thirty days in milliseconds (2,592,000,000), built from long literals so the product cannot
     * overflow int.
     */
    static final long CLEANUP_FILE_AGE = 30L * 24L * 3600L * 1000L;


    /**
     * A non-null value marks the queue as started; start sets it and stop clears it, both under
     * flushAccessSync.
     */
    ScheduledExecutorService flushExecutor;
    FlushRunner flushRunner;

    /**
     * Holds the pending one-shot flush so triggerFlush schedules at most one at a time;
     * FlushOnceRunner.clean resets it, and volatile lets triggerFlush see that reset.
     */
    volatile FlushOnceRunner flushOnceRunner;

    /**
     * start obtains its executor through this method rather than reading the field directly.
     */
    protected ScheduledExecutorService getExecutor() {
        return executor;
    }

    ScheduledExecutorService executor;

    // a queue is triggered with 1000 reports waiting to be flushed to disk
    static final int QUEUE_SIZE_FLUSH_TRIGGER = 1000;
    // with more than 1200 reports enqueued and disk flush failing queue wipes out the oldest entries beyond 1200
    static final int QUEUE_OVERFLOW_DISCARD = 1200;

    /**
     * Guarded by its own monitor, not by flushAccessSync; each value is the first entry added for
     * its key, with later entries merged into it.
     */
    Map<Object, IAggregatableReportEntry<?>> reportEntries = new HashMap<>();
    /**
     * Guards the lifecycle fields: flushExecutor, flushRunner, reportUploader, appContext, and the
     * scheduling of flushOnceRunner.
     */
    Object flushAccessSync = new Object();

    ReportUploadWorker reportUploader;
    IAppContext appContext;
    File reportFileStorage;
    File reportTmpStorage;

    /**
     * True only when the play directory already held a .nomedia file before start created one;
     * cleanOldFiles then spares files older than 720 days.
     */
    boolean reportDirInitialized = false;

    /*package*/ TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

    public ReportQueueWorker(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /**
     * A second call while already started only logs a warning. appContext must be set here before
     * timeUpdater runs, because timeUpdater reads it.
     */
    void start(IAppContext appContext) {
        synchronized (flushAccessSync) {
            if (flushExecutor == null) {
                if (isLogDebug()) {
                    logDebug("starting report queue...");
                }

                this.appContext = appContext;

                reportFileStorage = new File(appContext.getStorageDirectory(), "reports/play");
                reportFileStorage.mkdirs();

                reportTmpStorage = new File(appContext.getStorageDirectory(), "reports/tmp");
                reportTmpStorage.mkdirs();

                try {
                    File noMedia = new File(reportFileStorage, ".nomedia");
                    // The existence check must come before createNewFile; otherwise the flag would
                    // always be true.
                    reportDirInitialized = noMedia.exists();
                    noMedia.createNewFile();

                    File tmpNoMedia = new File(reportTmpStorage, ".nomedia");
                    tmpNoMedia.createNewFile();
                }
                catch (Exception ex) {
                    logWarning("can't create nomedia file", ex);
                }

                flushExecutor = getExecutor();

                flushRunner = new FlushRunner(this);
                // The server-time wait runs as its own task on the executor, separate from the
                // periodic flush.
                flushExecutor.execute(timeUpdater);
                // The first periodic run starts 20 seconds after start, then runs every 120
                // seconds.
                flushExecutor.scheduleAtFixedRate(flushRunner, 20, QUEUE_FLUSH_INTERVAL, TimeUnit.SECONDS);

                if (isLogDebug()) {
                    logDebug("report queue started");
                }

                reportUploader = new ReportUploadWorker();

                // Media upload stays off until the process's first successful cleanup calls
                // activateUploader; a queue started again after it uploads at once.
                reportUploader.setMediaReportUploadActive(FlushRunner.initFinished.get());
                reportUploader.start(this, appContext);
            }
            else {
                logWarning("start: already started");
            }
        }
    }

    /**
     * Takes the lifecycle lock so it cannot race stop, which nulls reportUploader.
     */
    private void activateUploader() {
        synchronized (flushAccessSync) {
            if (reportUploader != null) {
                reportUploader.setMediaReportUploadActive(true);
            }
        }
    }

    /**
     * The order matters: terminate empties the periodic runner first, so its later runs and any
     * cleanup wait loop stop. triggerFlush then queues a last flush while the executor still
     * accepts tasks, and shutdown lets already-submitted tasks finish.
     */
    void stop(IAppContext appContext) {
        synchronized (flushAccessSync) {
            if (flushExecutor != null) {
                reportUploader.stop(appContext);
                reportUploader = null;
                if (isLogDebug()) {
                    logDebug("stopping report queue...");
                }

                flushRunner.terminate();

                triggerFlush();
                flushExecutor.shutdown();

                flushRunner = null;
                flushExecutor = null;
                if (isLogDebug()) {
                    logDebug("report queue stopped");
                }
                this.appContext = null;
            }
            else {
                logWarning("stop: not running");
            }
        }
    }

    /**
     * Locks are always taken map first, then entry, so the order is consistent with flushToDisk,
     * which only takes the map lock.
     */
    public <T> void add(IAggregatableReportEntry<T> addEntry) {
        logDebug("adding report entry to queue: " + addEntry);

        IAggregatableReportEntry<IAggregatableReportEntry<T>> reportEntry;
        int queueSize;

        synchronized (reportEntries) {
            // The first entry for a key is stored as is. Later entries are merged into it under
            // that entry's own lock, inside the map lock, so a flush never takes an entry mid-merge.
            reportEntry = (IAggregatableReportEntry<IAggregatableReportEntry<T>>) reportEntries.get(addEntry.getKey());
            if (reportEntry == null) {
                reportEntries.put(addEntry.getKey(), addEntry);
            }
            else {
                synchronized (reportEntry) {
                    reportEntry.add(addEntry);
                }
            }
            // Counts distinct keys, not calls; repeated adds for one key never raise it.
            queueSize = reportEntries.size();
        }


        // For example, adding the 1001st distinct key calls triggerFlush. The call happens outside
        // the map lock, so add never holds the map lock and flushAccessSync together.
        if (queueSize > QUEUE_SIZE_FLUSH_TRIGGER) {
            // schedule for flush
            triggerFlush();
        }
    }

    /**
     * Does nothing while a one-shot flush is still pending. Before start or after stop it only
     * logs a warning.
     */
    void triggerFlush() {
        synchronized (flushAccessSync) {
            if (flushExecutor != null && !flushExecutor.isShutdown()) {
                if (flushOnceRunner == null) {
                    logDebug("scheduling to flush report entries to disk");
                    flushOnceRunner = new FlushOnceRunner(this);
                    flushExecutor.execute(flushOnceRunner);
                }
            }
            else {
                logWarning("queue is shutting down, ignoring triggerFlush");
            }
        }
    }

    /**
     * Takes a snapshot and clears the map under the lock, so adds made during the slow disk write
     * go into the fresh map.
     */
    protected void flushToDisk() {
        LinkedList<IAggregatableReportEntry<?>> reportList = new LinkedList<IAggregatableReportEntry<?>>();
        synchronized (reportEntries) {
            if (reportEntries.isEmpty()) {
                return;
            }
            reportList.addAll(reportEntries.values());
            reportEntries.clear();
        }

        try {
            logDebug("flushing to disk " + reportList.size() + " report entries");
            commitToDisk(reportList);
        }
        catch (Exception ex) {
            if (!isLogDebug()) {
                logError("failed to flush entries, returning entries to queue (" + ex + ")");
            }
            else {
                logError("failed to flush entries, returning entries to queue", ex);
            }

            // too many enqueued, wipe out the oldest entries beyond the overflow limit
            if (reportList.size() > QUEUE_OVERFLOW_DISCARD) {
                int wipeCount = reportList.size() - QUEUE_OVERFLOW_DISCARD;
                for (int i = 0; i < wipeCount; i++) {
                    reportList.removeFirst();
                }
                logError("queue overflow, wiped out " + wipeCount + " older entries");
            }

            // Re-adding goes through add, so returned entries merge with any entries for the same
            // key that arrived during the failed write.
            for (IAggregatableReportEntry<?> reportEntry : reportList) {
                add(reportEntry);
            }
        }
    }

    /**
     * Writes to a randomly named .tmp file in the tmp directory, then renames it into the play
     * directory as .mpr, so getReportFiles lists only complete files. If the rename fails, the
     * .tmp file stays behind for cleanOldFiles to remove.
     */
    protected void commitToDisk(List<? extends IAggregatableReportEntry<?>> reportList) throws Exception {
        String reportName = UUID.randomUUID().toString();
        File reportFile = new File(reportTmpStorage, reportName + ".tmp");
        PrintWriter out = new PrintWriter(reportFile);
        for (IAggregatableReportEntry<?> reportEntry : reportList) {
            reportEntry.writeReportEntry(out);
        }
        out.close();
        if (! reportFile.renameTo(new File(reportFileStorage, reportName + ".mpr"))) {
            throw new IOException("failed to commit report file");
        }
    }

    /**
     * True from start until stop; the long loops in cleanOldFiles poll it so that stop cuts them
     * short.
     */
    boolean isRunning() {
        synchronized (flushAccessSync) {
            return (flushRunner != null);
        }
    }

    /**
     * Passed to waitForServerTime as its stop condition, so the wait ends once the queue is
     * stopped.
     */
    private Callable<Boolean> isStoppedStatus = new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
            return ! ReportQueueWorker.this.isRunning();
        }
    };


    /**
     * Returns false and logs on failure, so callers count only files that were actually deleted.
     */
    private boolean deleteReportFile(File file) {
        if (!file.delete()) {
            logWarning("can't delete old report file " + file);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false when the queue is stopped partway through; init then resets its flag so a
     * later periodic run retries. Returns true when the cleanup completes.
     */
    protected boolean cleanOldFiles() {
        logDebug("cleanup: cleaning report files");
        FileUtil.deleteAllFiles(reportTmpStorage, new String[]{"tmp"});

        logDebug("cleanup: waiting for server time");
        // Runs the same server-time wait as start, here on the cleanup thread, before the current
        // time is read below.
        timeUpdater.run();

        if (! isRunning()) {
            logDebug("cleanup: queue stopped, skipping");
            return false;
        }

        logDebug("cleanup: getting report files");
        Iterator<File> files = getReportFiles();

        // early exit, report folder is empty
        if (! files.hasNext()) {
            FileUtil.deleteAllFiles(reportFileStorage, new String[]{"tmp"});
            logDebug("cleanup: no files in report directory, skip clean up");
            return true;
        }


        logDebug("cleanup: checking and cleaning up old files");
        long fileCount = 0;
        long deleteCount = 0;
        long reportCheckTime;

        // A time of 0 or less counts as having no server time; in that branch files are only
        // counted and none are deleted by age.
        if ((reportCheckTime = timeProvider.getCurrentTime()) > 0L) {
            logDebug("cleanup: online, has server time, cleaning old files");
            while (files.hasNext()) {
                File file = files.next();
                fileCount++;
                // For example, a 40-day delta is deleted; an 800-day delta is deleted only when
                // reportDirInitialized is false; a future timestamp gives a negative delta and the
                // file is kept.
                long delta = reportCheckTime - file.lastModified();
                // files older than 720 days are only deleted when the report directory is new
                if (delta > ReportQueueWorker.CLEANUP_FILE_AGE
                        && (delta < 720 * 24 * 3600 * 1000L || !reportDirInitialized)
                        ) {

                    if (deleteReportFile(file)) {
                        deleteCount++;
                    }
                }
                if (! isRunning()) {
                    logDebug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
            logDebug("cleanup: deleted " + deleteCount + " old report files from " + fileCount + " total");
        } else {
            logDebug("cleanup: offline, checking file count");
            while (files.hasNext()) {
                files.next();
                fileCount++;
                if (! isRunning()) {
                    logDebug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
        }

        // For example, 16000 files with none deleted leads to a fresh listing, because the
        // directory may have changed. cleanupCount is then 16000 - 15000 + 5000 = 6000 of the
        // oldest files, leaving 10000.
        long reportFileCount = fileCount - deleteCount;
        if (reportFileCount > ReportQueueWorker.MAX_FILE_COUNT) {
            logDebug("cleanup: getting file list");
            files = getReportFiles();
            List<File> fileList = new LinkedList<File>();
            while (files.hasNext()) {
                fileList.add(files.next());
                if (! isRunning()) {
                    logDebug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
            fileCount = fileList.size();
            deleteCount = 0;
            if (fileCount > ReportQueueWorker.MAX_FILE_COUNT) {
                logWarning("cleanup: too many report files aggregated (" + fileCount + "), cleaning up");
                logDebug("cleanup: building and sorting file list");
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return Long.compare(o1.lastModified(), o2.lastModified());
                    }
                });

                long cleanupCount = fileCount - ReportQueueWorker.MAX_FILE_COUNT + 5000;

                logDebug("cleanup: deleting extra " + cleanupCount + " files");
                Iterator<File> fileIt = fileList.iterator();
                while (fileIt.hasNext() && cleanupCount > 0) {
                    if (deleteReportFile(fileIt.next())) {
                        deleteCount++;
                    }
                    cleanupCount--;
                    if (! isRunning()) {
                        logDebug("cleanup: queue stopped, skipping");
                        return false;
                    }
                }
                logDebug("cleanup: done deleting extra " + deleteCount + " files");
            }
        }


        // In the branch without an overflow, fileCount and deleteCount still come from the age
        // pass.
        if (fileCount - deleteCount < 500) {
            FileUtil.deleteAllFiles(reportFileStorage, new String[]{"tmp"});
        }

        logDebug("cleanup: finished");

        return true;
    }

    /**
     * Reads the appContext field, which stop sets to null.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            timeProvider.waitForServerTime(appContext, 5000L, isStoppedStatus);
        }
    };


    /**
     * initStarted and initFinished are static, so they are shared by every runner and every worker
     * in the process. After one successful cleanup, no later start runs it again, and start then
     * enables media upload at once.
     */
    static class FlushRunner implements Runnable {

        static AtomicBoolean initStarted = new AtomicBoolean(false);
        static AtomicBoolean initFinished = new AtomicBoolean(false);

        ReportQueueWorker q;

        public FlushRunner(ReportQueueWorker q) {
            this.q = q;
        }

        /**
         * Synchronized together with terminate, so a runner thread sees the reference cleared by
         * stop.
         */
        synchronized ReportQueueWorker getWorker() {
            return q;
        }

        void init() {
            ReportQueueWorker worker = getWorker();
            try {
                // Only the runner that wins this compare-and-set runs the cleanup; the others wait
                // in the loop below.
                if (initStarted.compareAndSet(false, true)) {
                    if (worker.cleanOldFiles()) {
                        initFinished.set(true);
                        worker.activateUploader();
                    }
                    else {
                        // Releasing the claim lets a later periodic run retry the cleanup.
                        initStarted.set(false);
                    }
                }

                boolean waitingForCleanup = false;
                // wait for cleanup to finish
                while (!initFinished.get() && initStarted.get() && (getWorker() != null)) {
                    waitingForCleanup = true;
                    worker.logDebug("waiting for cleanup finish");
                    Thread.sleep(500);
                }

                if (waitingForCleanup) {
                    worker.logDebug("cleanup has finished");
                }
            }
            catch (Exception ex) {
                worker.logDebug("cleanup was interrupted", ex);
                initStarted.set(false);
                initFinished.set(false);
            }
        }

        @Override
        public void run() {
            if(initFinished.get() == false) {
                init();
            }
            ReportQueueWorker worker = getWorker();
            if (worker != null) {
                try {
                    worker.flushToDisk();
                }
                catch (Throwable e) {
                    worker.logDebug("flush was interrupted");
                }
            }
        }

        public void terminate() {
            synchronized (this) {
                q = null;
            }
        }
    }

    /**
     * A one-shot flush started by triggerFlush; after running, it clears the worker's
     * flushOnceRunner so the next trigger can schedule another.
     */
    static class FlushOnceRunner implements Runnable {

        ReportQueueWorker q;

        public FlushOnceRunner(ReportQueueWorker q) {
            this.q = q;
        }

        synchronized ReportQueueWorker getWorker() {
            return q;
        }

        @Override
        public void run() {
            ReportQueueWorker worker = getWorker();
            if (worker != null) {
                worker.logDebug("FlushOnceRunner: flushing report entries to disk");
                worker.flushToDisk();
            }
            // Clearing happens only after the flush, so triggers during the flush are ignored;
            // entries added meanwhile wait for the next periodic or triggered flush.
            clean();
            worker.logDebug("FlushOnceRunner: finished");
        }

        public synchronized void clean() {
            if (q != null) {
                q.flushOnceRunner = null;
                q = null;
            }
        }
    }

    /**
     * Commons IO lists the .mpr files recursively, reading the directory afresh on every call.
     */
    public Iterator<File> getReportFiles() {
        if (reportFileStorage != null) {
            return FileUtils.iterateFiles(reportFileStorage, new String[]{"mpr"}, true);
        } else {
            return FileUtils.iterateFiles(new File("/"), new String[]{"mpr___"}, true);
        }
    }
}
