/*
 * Lets a model show the load state of a handler it shares with others while keeping its own error
 * and info messages. Load flags, progress and retry calls are passed to the shared handler. Error
 * and info text set here take precedence over the shared handler's text. Listeners are registered
 * on both handlers, so an added listener gets dispatches from either one until it is removed from
 * both.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

/**
 * Update handler that reports load state and registers listeners on a shared update handler.
 * Its own update scheduling is disabled.
 */
public class SharedUpdateHandlerDelegate<Model extends ModelElement<?>>
        extends NotifyUpdateHandler<Model> {

    /**
     * The shared handler that load-state queries and listener registration are forwarded to; the
     * constructor sets it and it is never null-checked.
     */
    IUpdateHandler<Model> updateHandler;
    String infoText = null;
    String errorText = null;
    String sharedId = null;

    public SharedUpdateHandlerDelegate(String sharedId, Model model, IUpdateHandler<Model> sharedHandler, String cacheName) {
        super(model, cacheName, false);
        this.updateHandler = sharedHandler;
        this.sharedId = sharedId;
    }

    @Override public boolean isLoadComplete() { return updateHandler.isLoadComplete(); }
    @Override public boolean isCompletelyLoaded() { return updateHandler.isCompletelyLoaded(); }
    @Override public boolean retryFailedDownloads() { return updateHandler.retryFailedDownloads(); }
    @Override public void resetFailedDownloads() { updateHandler.resetFailedDownloads(); }

    /**
     * Local text wins while it is non-null; setting it back to null makes the shared handler's
     * error or info visible again.
     */
    @Override public boolean hasError() { return errorText != null || updateHandler.hasError(); }
    @Override public String getErrorText() { return errorText != null ? errorText : updateHandler.getErrorText(); }
    @Override public void setErrorText(String errorText) { this.errorText = errorText; }
    @Override public boolean hasInfo() { return infoText != null || updateHandler.hasInfo(); }
    @Override public String getInfoText() { return infoText != null ? infoText : updateHandler.getInfoText(); }
    @Override public void setInfoText(String message) { this.infoText = message; }
    @Override public int getLoadProgress() { return updateHandler.getLoadProgress(); }

    /**
     * Registers with the shared handler so the listener hears its load events, and with this
     * handler so it also hears anything dispatched through the base class here.
     */
    @Override
    public void addModelListener(IModelListener<Model> listener) {
        this.updateHandler.addModelListener(listener);
        super.addModelListener(listener);
    }
    /**
     * Detaches from both handlers, mirroring addModelListener; removing from only one would leave
     * the listener attached to the other.
     */
    @Override
    public void removeModelListener(IModelListener<Model> listener) {
        this.updateHandler.removeModelListener(listener);
        super.removeModelListener(listener);
    }

    @Override public boolean isUpdateActive() { return false; }
    @Override public int getUpdateInterval() { return 0; }
    @Override public void setUpdateInterval(int updateInterval) { }
    @Override public void activateUpdate() { }
    @Override public void activateUpdateIfExpired() { }
    @Override public void deactivateUpdate() { }
    @Override public void runUpdate() { }

    /**
     * Returns the identifier passed to the constructor; nothing here interprets it.
     */
    public String getSharedId() { return sharedId; }
}
