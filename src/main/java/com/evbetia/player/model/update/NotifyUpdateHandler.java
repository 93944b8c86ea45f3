package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple update handler used to notify listeners only
 */
public class NotifyUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> implements IUpdateHandler<Model>{

    private boolean enableUpdateSupport = false;

    public NotifyUpdateHandler(Model model, String cacheName) {
        super(model, cacheName);
        // There is no data to load, so the handler counts as loaded from the start.
        setLoadComplete(true);
        enableUpdateSupport = false;
    }

    public NotifyUpdateHandler(Model model) {
        this(model, null);
    }

    /**
     * Support for update in model. Use only if manipulation with update lifecycle is required
     * @param model model of the handler
     * @param cacheName cache name for model reference
     * @param enableUpdateSupport set update support
     */
    public NotifyUpdateHandler(Model model, String cacheName, boolean enableUpdateSupport) {
        // The delegated constructor forces update support off first, and the argument then
        // overrides it.
        this(model, cacheName);
        this.enableUpdateSupport = enableUpdateSupport;
    }

    @Override
    public void activateUpdate() {
        // Without update support, activation only keeps the handler inactive.
        if (enableUpdateSupport) {
            super.activateUpdate();
        } else {
            setUpdateActive(false);
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (enableUpdateSupport) {
            super.activateUpdateIfExpired();
        } else {
            setUpdateActive(false);
        }
    }

    @Override
    public void deactivateUpdate() {
        if (enableUpdateSupport) {
            super.deactivateUpdate();
        } else {
            setUpdateActive(false);
        }
    }

    @Override
    public void runUpdate() {
        // Without update support, an update run does nothing.
        if (enableUpdateSupport) {
            super.runUpdate();
        }
    }

    /**
     * Even with update support on, an update run loads nothing.
     */
    @Override
    protected void performUpdate() {}

    @Override
    protected String getItemInfo() {
        return "Notification";
    }

    /**
     * Set last access timestamp
     */
    public void markAccessed() {
        // A null or blank cache name, as set by the one-argument constructor, skips the timestamp.
        if (StringUtils.isNoneBlank(getCacheName())) {
            AppContext.getInstance().getCacheManager().setAccessTimestamp(getCacheName());
        }
    }

    /**
     * Nothing is downloaded, so no failure is ever reported.
     */
    public boolean retryFailedDownloads() {
        return false;
    }

    public void resetFailedDownloads() {
    }

    public boolean isCompletelyLoaded() {
        return true;
    }
}
