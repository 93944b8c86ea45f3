/*
 * Base for handlers that load a model in the background and report results to listeners.
 * activateUpdate, activateUpdateIfExpired and runUpdate go through startUpdate, which lazily
 * creates a one-shot or recurrent UpdateTask and gives it to the application's update manager.
 * Each task holds the handler only weakly and calls the subclass's performUpdate. Subclasses
 * report back through the dispatch methods: async listeners are asked on the calling thread
 * whether UI work is needed, and then a ModelUpdater applies the state change and calls onUpdate
 * on a snapshot of the listeners. Error, info and activity flags are guarded by the handler's
 * monitor, and the listener list by its own lock.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Cleanable;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

public abstract class UpdateHandlerBase<Model extends ModelElement<?>> extends Loggable implements IUpdateHandler<Model> {

    private Model model;
    private long notModifiedSince;
    private final List<IModelListener<Model>> modelListeners = new ArrayList<>();

    /**
     * Created lazily in startUpdate under the handler's monitor and reused across calls; the
     * cancel helpers reset them to null so the next start creates fresh tasks.
     */
    UpdateTask singleUpdateTask,
            recurrentUpdateTask;

    protected String errorText = null, infoText = null;
    private boolean isUpdateActive = false, isTerminated = false;
    /**
     * Values of zero or below mean no recurrence: no recurrent task is scheduled and the expiry
     * check in startUpdate is never true.
     */
    private volatile int updateInterval = -1;
    protected boolean isLoadComplete = false;
    /**
     * Set by subclasses through setDownloadFailed; UpdateTask stops forcing a one-shot update once
     * this becomes false, and retry and reset clear it back to null.
     */
    protected volatile Boolean isDownloadFailed = null; // null | true | false
    private boolean retryFailedDownloadsEnabled = true; // allows retry of failed downloads

    protected AtomicBoolean isInUpdate = new AtomicBoolean();

    private boolean isDispatchUpdateEnabled = true; // when false, updates are applied without notifying listeners
    protected volatile boolean isDispatchProgressEnabled = true;

    private String cacheName = null;
    /**
     * Combined with the application-wide setting in isOfflineIfCacheAvailable, so either one can
     * turn the mode on.
     */
    boolean isOfflineIfCacheAvailable = false;

    /**
     * -1 means unknown; retryFailedDownloads puts progress back to -1 before it loads again.
     */
    private volatile int loadSize = -1, loadProgress = -1;

    /**
     * Time of the latest scheduled or executed task; 0 means none yet. startUpdate uses it to
     * decide expiry and the first recurrent delay.
     */
    private AtomicLong lastUpdateTaskRunTime = new AtomicLong();

    public UpdateHandlerBase(Model model) {
        this.model = model;
    }

    public UpdateHandlerBase(Model model, String cacheName) {
        this.model = model;
        this.cacheName = cacheName;
    }

    public Model getModel() { return this.model; }
    public synchronized boolean isLoadComplete() { return this.isLoadComplete; }
    public synchronized void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * Clears the load-complete flag and the error only after a failed download that left an error,
     * so the next update loads again; the failure flag is cleared in every case.
     */
    public synchronized void resetFailedDownloads() {
        if(isDownloadFailed != null && isDownloadFailed && hasError()) {
            isLoadComplete = false;
            setErrorText(null);
        }
        isDownloadFailed = null;
    }

    protected synchronized void setDownloadFailed(boolean failed) { isDownloadFailed = failed; }

    /**
     * Only runs when retries are enabled and the last download failed. It clears the error and
     * progress, then queues a forced one-shot update, and returns true when it did so.
     */
    public synchronized boolean retryFailedDownloads() {
        if (retryFailedDownloadsEnabled && isDownloadFailed != null && isDownloadFailed) {
            synchronized (this) {
                if(hasError()) {
                    setLoadProgress(-1);
                    setErrorText(null);
                }
                isDownloadFailed = null;
            }
            runUpdate();
            return true;
        }
        return false;
    }

    public void setRetryDownloadsEnabled(boolean enabled) {
        retryFailedDownloadsEnabled = enabled;
    }

    public boolean isRetryDownloadsEnabled() {
        return retryFailedDownloadsEnabled;
    }

    public boolean isCompletelyLoaded() { return isLoadComplete(); }

    public synchronized boolean hasError() { return errorText != null; }
    /**
     * Never returns null; an empty string means no error, and dispatchFailure relies on this when
     * it compares texts with equals.
     */
    public synchronized String getErrorText() { return errorText != null ? errorText : ""; }
    public synchronized void setErrorText(String errorText) {
        // Empty text is stored as null, so hasError stays false for an empty message.
        this.errorText = StringUtils.isEmpty(errorText) ? null : errorText;
    }

    public boolean isDispatchProgressEnabled() { return isDispatchProgressEnabled; }
    public void setDispatchProgressEnabled(boolean enabled) {
        this.isDispatchProgressEnabled = enabled;
    }

    public synchronized boolean hasInfo() { return infoText != null; }
    public synchronized String getInfoText() { return infoText!=null ? this.infoText : ""; }
    public synchronized void setInfoText(String message) {
        this.infoText = StringUtils.isEmpty(message) ? null : message;
    }

    public synchronized boolean isUpdateActive() { return isUpdateActive; }
    public synchronized boolean isTerminated() { return isTerminated; }
    protected synchronized void setUpdateActive(boolean active) { this.isUpdateActive = active; }

    /**
     * Cancels the recurrent task and then the one-shot task. The terminated flag also stops any
     * task that is already queued, because UpdateTask.run checks it before and after its short
     * sleep.
     */
    public synchronized void terminate()
    {
        deactivateUpdate();
        cancelSingleUpdateTasks();
        isTerminated = true;
    }

    public void setNotModifiedSince(long value) { this.notModifiedSince = value; }
    public long getNotModifiedSince() { return this.notModifiedSince; }

    public int getUpdateInterval() { return updateInterval; }
    public void setUpdateInterval(int updateInterval) { this.updateInterval = updateInterval; }

    /**
     * Reads the active state before deactivateUpdate clears it, then reactivates only if it was
     * active and the new interval is positive; for example, an interval of 0 leaves updating
     * switched off.
     */
    public void restartUpdateInterval(int updateInterval) {

        boolean updateActive = isUpdateActive();
        setUpdateInterval(updateInterval);

        deactivateUpdate();

        if(updateActive && updateInterval > 0) activateUpdate();
    }

    public int getLoadSize() {
        return loadSize;
    }
    protected void setLoadSize(int size) {
        this.loadSize = size;
    }
    public int getLoadProgress() {
        return loadProgress;
    }
    protected void setLoadProgress(int progress) {
        this.loadProgress = progress;
    }

    public IAppContext getAppContext() {
        return AppContext.getInstance();
    }
    public IContentCacheManager getCacheManager() {
        return AppContext.getInstance().getCacheManager();
    }

    /**
     * No-op while already active; otherwise it marks the handler active and schedules the
     * recurrent task.
     */
    public synchronized void activateUpdate() {
        if(isUpdateActive()) return;
        
        if(isLogDebug()) logDebug("activateUpdate");
        setUpdateActive(true);
        startUpdate(false, true);
    }

    /**
     * Marks the handler active but queues only the forced one-shot task, and only if the interval
     * has elapsed since the last run; it creates no recurrent task.
     */
    public synchronized void activateUpdateIfExpired() {
        if(isUpdateActive()) return;
        
        if(isLogDebug()) logDebug("activateUpdateIfExpired");
        setUpdateActive(true);
        startUpdate(true, true, true, 10);
    }

    /**
     * Cancels only the recurrent task; a queued one-shot task still runs because it ignores the
     * active flag.
     */
    public void deactivateUpdate() {

        synchronized (this) {

            if(isUpdateActive()) {
                if(isLogDebug()) logDebug("deactivateUpdate");
            }

            synchronized (this) {
                setUpdateActive(false);
                cancelRecurrentUpdateTasks();
            }
        }
    }

    private void cancelRecurrentUpdateTasks() {
        cancelUpdateTask(recurrentUpdateTask);
        recurrentUpdateTask = null;
    }

    private void cancelSingleUpdateTasks() {
        cancelUpdateTask(singleUpdateTask);
        singleUpdateTask = null;
    }

    /**
     * Clearing the task's weak reference first means the task finds no handler and does nothing if
     * it runs anyway, even when the manager cannot remove it from its queue.
     */
    private void cancelUpdateTask(UpdateTask updateTask) {
        if(updateTask != null) {
            updateTask.reset();
            IThreadManager tm = AppContext.getInstance().getUpdateManager();
            if(tm != null) tm.cancel(updateTask);
        }
    }

    /**
     * A forced one-shot update that runs whether or not the handler is active.
     */
    public void runUpdate() {

        if(isLogDebug()) logDebug("runUpdate");
        startUpdate(true, true);
    }

    protected void startUpdate(boolean forceOneTimeOnly, boolean runNow) {
        startUpdate(forceOneTimeOnly, runNow, 10);
    }

    private void traceUpdateTask(String msg, UpdateTask task) {
        if (isLogTrace()) {
            logTrace(msg + " " + Strings.systemToString(task) + " " + task + " on " + this.getModel().getClass().getSimpleName() + " / " + this.getItemInfo());
        }
    }

    protected void startUpdate(boolean forceOneTimeOnly, boolean runNow, int initialDelay) {
        startUpdate(forceOneTimeOnly, false, runNow, initialDelay);
    }

    /**
     * With forceOneTimeOnly set, it queues the shared one-shot task, optionally only when expired.
     * Otherwise it schedules the recurrent task at the configured interval, or runs it once when
     * there is no interval and no earlier update.
     */
    protected void startUpdate(boolean forceOneTimeOnly, boolean onlyIfExpired, boolean runNow, int initialDelay) {

        if(forceOneTimeOnly) {

            synchronized (this) {
                if(singleUpdateTask == null) {
                    singleUpdateTask = new UpdateTask(this, true, model.getOrder());
                }
                // Set again on every call because UpdateTask.run clears it after a successful
                // download or an error.
                singleUpdateTask.ignoreUpdateActive = true;
            }
            traceUpdateTask("startUpdate - scheduling single update task", singleUpdateTask);
            long previousUpdateTaskRunTime = lastUpdateTaskRunTime.get();
            // The timestamp is updated even when onlyIfExpired then skips the run, so a skipped
            // check counts as a run for the next expiry test.
            lastUpdateTaskRunTime.set(TimeProvider.elapsedRealtime());
            // Example: interval 60000, previous stamp 1000, now 70000 gives 69000 >= 60000, so the
            // update is expired; a previous stamp of 0 is always expired.
            boolean expired = updateInterval > 0 && (previousUpdateTaskRunTime == 0 || (lastUpdateTaskRunTime.get() - previousUpdateTaskRunTime) >= updateInterval);
            if(!onlyIfExpired || expired) {
                AppContext.getInstance().getUpdateManager().runUpdate(model.getOrder(), singleUpdateTask);
            }
        }
        else {

            boolean hadUpdate = true;

            synchronized (this) {
                if(recurrentUpdateTask == null) {
                    // hadUpdate becomes false only when the recurrent task is new and no one-shot
                    // task exists, that is, nothing has been started before.
                    hadUpdate = singleUpdateTask != null;
                    recurrentUpdateTask = new UpdateTask(this, false, model.getOrder());
                }
            }

            int updateInterval = getUpdateInterval();
            if (updateInterval > 0) {
                traceUpdateTask("startUpdate - scheduling recurrent update task", recurrentUpdateTask);
                int delay = initialDelay;
                // Waits out the rest of the interval since the last run, limited to between
                // initialDelay and the interval. Example: interval 60000, last run 100000, now
                // 130000 gives 30000. A last run long ago gives a negative value, so the delay
                // falls back to 10.
                if(hadUpdate) delay = (int)Math.max(initialDelay, Math.min(updateInterval, lastUpdateTaskRunTime.get() + updateInterval - TimeProvider.elapsedRealtime()));
                AppContext.getInstance().getUpdateManager().scheduleRecurrentUpdate(model.getOrder(), recurrentUpdateTask, updateInterval, delay);
            } else if(!hadUpdate) {
                AppContext.getInstance().getUpdateManager().runUpdate(model.getOrder(), recurrentUpdateTask);
            }
        }
    }

    protected abstract String getItemInfo();
    /**
     * Called by UpdateTask on the update manager's thread after the handler passes the active and
     * terminated checks.
     */
    protected abstract void performUpdate();

    public void addModelListener(IModelListener<Model> listener) {
        synchronized (modelListeners) {
            modelListeners.add(listener);
        }
    }

    public void removeModelListener(IModelListener<Model> listener) {
        synchronized (modelListeners) {
            modelListeners.remove(listener);
        }
    }

    /**
     * Returns a snapshot taken under the list lock, so callers can iterate it while listeners are
     * added or removed.
     */
    public List<IModelListener<Model>> cloneModelListeners() {
        synchronized (modelListeners) {
            return new ArrayList<IModelListener<Model>>(modelListeners);
        }
    }

    public void addModelListeners(List<IModelListener<Model>> listeners) {
        synchronized (modelListeners) {
            modelListeners.addAll(listeners);
        }
    }

    public void dispatchUpdate(int updateType, final Runnable updater) {

        dispatchUpdate(new ModelUpdateInfo<>(updateType, model), updater);
    }

    public void dispatchUpdate(int updateType) {

        dispatchUpdate(new ModelUpdateInfo<>(updateType, model), null);
    }

    /**
     * Sends the progress as a Long payload of a LOAD_PROGRESS update; it is skipped entirely while
     * progress dispatch is disabled.
     */
    protected void dispatchProgress(final long progress) {
        if(isDispatchProgressEnabled()) {
            final ModelUpdateInfo<Model> updateInfo = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_PROGRESS, getModel(), Long.valueOf(progress));
            dispatchUpdate(updateInfo);
        }
    }

    public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {

        dispatchUpdate(updateInfo, null);
    }

    /**
     * Follows the cause chain to the first throwable with a non-empty message, stopping at a
     * self-cause, and builds text such as "msg (cause) /IOException/". Stack traces are logged
     * only for Errors and unchecked exceptions.
     */
    public void dispatchFailure(final String message, Throwable errorDetail) {
        String errorMsg;
        if(errorDetail == null) {
            errorMsg = message;
        }
        else {
            Throwable error = errorDetail;
            while(StringUtils.isEmpty(error.getMessage()) && error.getCause() != null && error.getCause() != error) {
                error = error.getCause();
            }
            errorMsg = message != null ? message + " (" + error.getMessage() + ") /" + error.getClass().getSimpleName() + "/" : null;
            if(isLogDebug()) {
                logDebug("dispatchFailure " + message, error);
                if(errorDetail != error) errorMsg = errorMsg + " " + error;
            }
            if((!(error instanceof Exception) || error instanceof RuntimeException) && error != null) {
                StringWriter sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                logDebug(sw.toString());
            }
        }
        final String errorContent = errorMsg;
        // A failure with the same text as the current error is not dispatched again; the empty
        // string returned when there is no error keeps this comparison null-free.
        if(!getErrorText().equals(errorMsg)) {
            // The error is set at once so the calling thread sees it immediately; the updater sets
            // it again right before the listeners are notified.
            setErrorText(errorContent);
            setInfoText(null);
            if (isDispatchUpdateEnabled) {
                dispatchUpdate(ModelUpdateInfo.LOAD_ERROR, new Runnable() {
                    @Override
                    public void run() {
                        setErrorText(errorContent);
                        setInfoText(null);
                    }
                });
            } else {
                setErrorText(errorContent);
                setInfoText(null);
            }
        }
    }

    /**
     * Follows the cause chain to a message and falls back to the cause's toString. The warning
     * replaces any error, but the state is only changed inside the updater when dispatch is
     * enabled.
     */
    public void dispatchWarning(final String message, Throwable errorDetail) {

        Throwable cause = errorDetail;
        while(cause != null && StringUtils.isEmpty(cause.getMessage()) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        errorDetail = cause;
        final String errorContent = errorDetail != null ? message + " (" + (errorDetail.getMessage() != null ? errorDetail.getMessage() : "" + errorDetail) + ")" : message;
        logDebug("dispatchWarning " + errorContent, errorDetail);

        if(!getInfoText().equals(errorContent)) {

            if (isDispatchUpdateEnabled) {
                dispatchUpdate(ModelUpdateInfo.LOAD_WARNING, new Runnable() {
                    @Override
                    public void run() {
                        setErrorText(null);
                        setInfoText(errorContent);
                    }
                });
            } else {
                setErrorText(null);
                setInfoText(errorContent);
            }
        }
    }

    /**
     * Skipped when the text equals the current info text; otherwise it clears the error and shows
     * the message as info.
     */
    public void dispatchNotification(final String message) {

        if(!getInfoText().equals(message)) {

            if (isDispatchUpdateEnabled) {
                dispatchUpdate(ModelUpdateInfo.NOTIFICATION, new Runnable() {
                    @Override
                    public void run() {
                        setErrorText(null);
                        setInfoText(message);
                    }
                });
            } else {
                setErrorText(null);
                setInfoText(message);
            }
        }
    }

    /**
     * Async listeners decide in onBeforeUpdate whether they need the UI step. Any other listener
     * always needs it. Exceptions thrown there are logged and do not count as a request.
     */
    public void dispatchUpdate(final ModelUpdateInfo<Model> updateInfo, final Runnable updater) {

        if(!isDispatchUpdateEnabled) return;
        boolean hasUIListeners = false;

        List<IModelListener<Model>> modelListeners = copyModelListeners();

        for (IModelListener<Model> listener : modelListeners) {

            if (listener instanceof IAsyncModelListener) {
                try {
                    hasUIListeners = ((IAsyncModelListener) listener).onBeforeUpdate(updateInfo) || hasUIListeners;
                } catch (Exception ex) {
                    logError("error while invoking async listeners", ex);
                }
            }
            else {
                hasUIListeners = true;
            }
        }

        // dispatch update through UIInvoker only if there is something to run in UI thread
        if(updater == null && !hasUIListeners) return;

        // The platform's invoker decides on which thread the ModelUpdater runs; a new invoker is
        // made for each dispatch.
        IUpdateInvoker uiInvoker = Platform.INSTANCE.createUIInvoker(new ModelUpdater(this, updateInfo, updater));
        uiInvoker.start();
    }

    public String getCacheName() {
        return this.cacheName;
    }
    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public boolean isOfflineIfCacheAvailable() {
        return isOfflineIfCacheAvailable || AppContext.getInstance().isOfflineIfCacheAvailable();
    }
    public void setOfflineIfCacheAvailable(boolean offline) {
        this.isOfflineIfCacheAvailable = offline;
    }

    public List<IModelListener<Model>> copyModelListeners() {
        synchronized (modelListeners) {
            return new ArrayList<IModelListener<Model>>(modelListeners);
        }
    }

    /**
     * Runs the state change first so listeners see the new state. An exception in one listener is
     * logged and does not stop the others, and other failures become the handler's error text. Its
     * fields are cleared after one run, so it holds no reference to the handler afterwards.
     */
    private static class ModelUpdater<Model extends ModelElement<?>> implements Runnable {

        UpdateHandlerBase<Model> updateHandler;
        ModelUpdateInfo<Model> updateInfo;
        Runnable updater;
        String logName;

        public ModelUpdater(UpdateHandlerBase<Model> updateHandler, ModelUpdateInfo<Model> updateInfo, Runnable updater) {
            this.updateHandler = updateHandler;
            this.updateInfo = updateInfo;
            this.updater = updater;
            // The name is computed up front so toString still works after run has cleared the
            // fields.
            logName = updateInfo.getSource() != null ? updateInfo.getSource().getDisplayName() : "" + updateInfo;
        }

        @Override
        public void run() {

            try {

                // perform update (if any)
                if(updater != null) {
                    updater.run();
                }

                List<IModelListener<Model>> modelListeners = updateHandler.copyModelListeners();

                for (IModelListener<Model> listener : modelListeners) {
                    try {
                        listener.onUpdate(updateInfo);
                    }
                    catch(Exception ex) {
                        updateHandler.logError("error while invoking model listener " + listener, ex);
                    }
                }

                // Cleanup runs only after every listener has been notified.
                if(updater != null && (updater instanceof Cleanable)) ((Cleanable)updater).clean();

            } catch (Throwable t) {
                try {
                    updateHandler.setErrorText("error invoking update " + t);
                    updateHandler.logError("error while invoking update  " + updateInfo, t);
                }
                catch(Throwable tt) {
                    System.err.println(getClass().getName() + "error while logging exception " + tt);
                }
            }

            updateHandler = null;
            updateInfo = null;
            updater = null;
        }

        @Override
        public String toString() {
            return "UpdateHandler$ModelUpdater " + logName;
        }
    }

    /**
     * Holds the handler through a weak reference, so a queued task does not keep the handler
     * alive; the priority comes from the model's order.
     */
    private static class UpdateTask extends UpdateThreadManager.PriorityTask {

        WeakReference<UpdateHandlerBase<?>> handlerRef;
        boolean ignoreUpdateActive;

        public UpdateTask(UpdateHandlerBase<?> handler, boolean ignoreUpdateActive, int order) {
            super(order);
            this.handlerRef = new WeakReference<UpdateHandlerBase<?>>(handler);
            this.ignoreUpdateActive = ignoreUpdateActive;
        }

        UpdateHandlerBase<?> getHandler() {
            return handlerRef != null ? handlerRef.get() : null;
        }

        @Override
        public void run() {

            UpdateHandlerBase<?> handler = getHandler();

            // Runs only while the handler still exists, is active or is being forced, and has not
            // been terminated.
            if(handler != null && (handler.isUpdateActive() || ignoreUpdateActive) && !handler.isTerminated()) {

                // Stamps the run time that startUpdate reads for expiry and for the recurrent
                // delay.
                handler.lastUpdateTaskRunTime.set(TimeProvider.elapsedRealtime());

                try {

                    try {
                        // A short pause before loading; an interrupt abandons this run without any
                        // update.
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        if (AppContext.logger().isDebug(this)) AppContext.logger().error(this, "update task handler was interrupted");
                        return;
                    }

                    // Checked again because terminate may have been called during the sleep.
                    if(!handler.isTerminated()) {

                        handler.performUpdate();
                        // After a successful download, a later run of this same task needs the
                        // handler to be active until startUpdate forces it again; while the
                        // download is unset or failing, it stays forced.
                        if(handler.isDownloadFailed != null && !handler.isDownloadFailed) {
                            ignoreUpdateActive = false; // keep forcing the update only while the download fails
                        }
                    }
                }
                catch(Throwable ex) {
                    // Any throwable from performUpdate stops the forcing, is logged, and becomes
                    // the handler's error text.
                    ignoreUpdateActive = false;
                    AppContext.logger().error(this, "unexpected update error", ex);
                    handler.setErrorText("unexpected update error " + ex.getMessage());
                }
            }
        }

        /**
         * Called when the task is cancelled, so a run that starts later finds no handler.
         */
        public void reset() {
            if(handlerRef != null) handlerRef.clear();
            handlerRef = null;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(getClass().getSimpleName());
            builder.append("{");
            UpdateHandlerBase<?> handler = getHandler();
            if(handler != null) {
                builder.append(handler.getModel().getDisplayName());
                builder.append(", isActive=" + handler.isUpdateActive() + ", isTerminated=" + handler.isTerminated);
            }
            else {
                builder.append("null");
            }
            builder.append("}");
            return builder.toString();

        }
    }
}
