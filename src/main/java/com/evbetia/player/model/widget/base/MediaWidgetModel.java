/*
 * Serves a media widget whose file is kept in the app cache under "media." plus its key. init
 * builds an update handler once, and the kind of handler depends on whether that file is already
 * cached and whether the key looks valid. runUpdate, activateUpdate and activateUpdateIfExpired do
 * nothing once the load is complete. Download progress is reported under mediaKey.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public abstract class MediaWidgetModel<Model extends MediaWidgetModel<Model>>
        extends WidgetModel<Model> implements IMediaElement, IMediaFile {

    @Expose public int dataSize;
    String cacheName;

    @Expose
    public String mediaKey;
    @Expose
    public String mediaType;

    @Expose
    public String horizontalAlign;
    @Expose
    public String verticalAlign;

    @Override
    public String getKey() {
        return mediaKey;
    }

    /**
     * Runs once per instance. cacheName is derived from the key only when no handler is set yet,
     * and the handler is then chosen using it.
     */
    @Override
    public void init(int order) {
        if (isInitialized())
            return;
        super.init(order);
        if (getUpdateHandler() == null) {
            cacheName = "media." + getKey();
            initUpdateHandler();
        }
    }

    /**
     * Picks one of three handlers. When the cached file exists and forceLoadHandler is false, it
     * uses a notify handler over that file. Otherwise, if the key is non-blank and longer than
     * three characters, it uses a shared HTTP handler that fetches the creative URL and validates
     * the response against dataSize. In every other case it uses a handler that never reports a
     * complete load and carries an error text. Example: the key "abc" has length 3, so it takes
     * the error branch.
     */
    @SuppressWarnings("unchecked")
    protected void initUpdateHandler() {
        IUpdateHandler<Model> handler;
        if (getMedia() != null && !forceLoadHandler())
            handler = new NotifyUpdateHandler<Model>((Model) this, cacheName);
        else {
            String key = getKey();
            if (!StringUtils.isBlank(key) && key.length() > 3)
                handler = HttpBinaryUpdateHandler.createSharedHandler((Model) this, AppContext.getInstance().getCreativeUrl(key), cacheName, new MediaHttpResponseValidator(Long.valueOf(this.dataSize)));
            else {
                NotifyUpdateHandler<Model> badKeyHandler = new NotifyUpdateHandler<Model>((Model) this) {
                    @Override
                    public boolean isCompletelyLoaded() {
                        return false;
                    }
                };
                // A blank key reports deleted studio media, and a short non-blank key reports an
                // invalid key. Both cases log the same exception.
                if (StringUtils.isBlank(key))
                    badKeyHandler.setErrorText("Studio media deleted");
                else badKeyHandler.setErrorText("Invalid media key");
                logError(getDisplayName(), new Exception("Invalid media key"));
                handler = badKeyHandler;
            }
        }
        setUpdateHandler(handler);
    }

    /**
     * Subclasses can return true to load over HTTP even when a cached file is present.
     */
    @SuppressWarnings("unused")
    protected boolean forceLoadHandler() {
        return false;
    }

    @Override
    public void runUpdate() {
        if (!isLoadComplete())
            super.runUpdate();
    }

    @Override
    public void activateUpdate() {
        if (!isLoadComplete())
            super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isLoadComplete())
            super.activateUpdateIfExpired();
    }

    protected void performUpdate() {

    }

    /**
     * Returns null when the cache manager holds no file under cacheName, which sends
     * initUpdateHandler to the key checks.
     */
    @Override
    public File getMedia() {
        return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
    }

    /**
     * Uses the key's file extension, so "clip.mp4" gives "mp4". With no extension it falls back to
     * the class name without "WidgetModel", lower-cased.
     */
    @Override
    public String getDisplayName() {
        String itemName = "";
        if (getKey() != null)
            itemName = FilenameUtils.getExtension(getKey());
        if (StringUtils.isBlank(itemName))
            itemName = getClass().getSimpleName().replace("WidgetModel", "").toLowerCase();
        return itemName;
    }

    @Override
    public int getDataSize() {
        return dataSize;
    }

    public String getHorizontalAlign() {
        return horizontalAlign;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Adds this widget's handler to the snapshot, keyed by mediaKey.
     */
    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        downloadStatusSnapshot.add(mediaKey, getUpdateHandler());
    }
}
