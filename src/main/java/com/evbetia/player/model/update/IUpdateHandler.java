/*
 * Defines the contract for an update handler bound to a model. It covers activating, running and
 * terminating periodic updates, tracking load size, progress and completion, and holding error and
 * info text. It also covers dispatching updates, notifications, warnings and failures to model
 * listeners. The nested ListDownloadRetry gathers failed-download and completion state over a list
 * of child handlers and caches each answer in volatile fields until it is reset.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;

/**
 * Core interface for all update handlers
 */
public interface IUpdateHandler<Model extends ModelElement<?>> {

    boolean isUpdateActive();

    void runUpdate();

    void restartUpdateInterval(int updateInterval);

    void activateUpdate();

    void activateUpdateIfExpired();

    void deactivateUpdate();

    int getUpdateInterval();

    void setUpdateInterval(int value);

    boolean isLoadComplete();

    boolean isCompletelyLoaded();

    void terminate();

    boolean isTerminated();

    int getLoadSize();

    int getLoadProgress();

    String getErrorText();

    String getInfoText();

    void setErrorText(String errText);

    void setInfoText(String infoText);

    boolean hasError();

    boolean hasInfo();

    void dispatchUpdate(int updateType);

    void dispatchUpdate(int updateType, Runnable runAtUpdate);

    void dispatchUpdate(ModelUpdateInfo<Model> update);

    void dispatchUpdate(ModelUpdateInfo<Model> update, Runnable runAtUpdate);

    void dispatchNotification(String message);

    void dispatchWarning(String message, Throwable ex);

    void dispatchFailure(String message, Throwable ex);

    void addModelListener(IModelListener<Model> listener);

    void removeModelListener(IModelListener<Model> listener);

    List<IModelListener<Model>> cloneModelListeners();

    void addModelListeners(List<IModelListener<Model>> models);

    boolean retryFailedDownloads();

    void resetFailedDownloads();

    void markAccessed();

    /**
     * Handler for resetting and retrying downloads loaded as list
     */
    class ListDownloadRetry {
        /**
         * Null means not yet computed; true or false caches the last combined result.
         */
        private volatile Boolean hasFailedDownloads = null;
        /**
         * Stays true once set, so the children are rechecked only until they first all report
         * complete, and never after that.
         */
        protected volatile boolean isLoadChildrenComplete = false;

        /**
         * Clears the cached answer so the next retry call asks the children again, and resets
         * every child.
         */
        public void resetFailedDownloads(List<? extends IUpdateHandler<?>> models) {
            hasFailedDownloads = null;
            if (models != null) {
                for (IUpdateHandler<?> updateHandler : models) {
                    updateHandler.resetFailedDownloads();
                }
            }
        }

        /**
         * Recomputes while the cache is empty or true, and otherwise returns the cached false
         * until resetFailedDownloads is called. A null list yields false.
         */
        public boolean retryFailedDownloads(List<? extends IUpdateHandler<?>> models) {
            Boolean cached = hasFailedDownloads;
            if (cached == null || cached) {
                boolean hasFailed = false;
                if (models != null) {
                    for (IUpdateHandler<?> updateHandler : models) {
                        // The child's call comes first in the condition, so every child is asked
                        // to retry even after an earlier one reported failure.
                        if (updateHandler.retryFailedDownloads() || hasFailed) {
                            hasFailed = true;
                        }
                    }
                }
                hasFailedDownloads = hasFailed;
                cached = hasFailed;
            }
            return cached;
        }


        /**
         * Checks if all children are loaded completly
         *
         * @param models   child handlers
         */
        public boolean isLoadChildrenComplete(List<? extends IUpdateHandler<?>> models) {
            // A null or empty list counts as complete, and the first incomplete child ends the
            // scan.
            if (!isLoadChildrenComplete) {
                boolean isLoadComplete = true;
                if (models != null) {
                    for (IUpdateHandler<?> updateHandler : models) {
                        if (!updateHandler.isCompletelyLoaded()) {
                            isLoadComplete = false;
                            break;
                        }
                    }
                }
                isLoadChildrenComplete = isLoadComplete;
            }
            return isLoadChildrenComplete;
        }
    }
}
