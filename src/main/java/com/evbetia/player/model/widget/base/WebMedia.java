/*
 * Models one piece of web media that is identified by a URL and cached locally. The cache name is
 * the cache prefix plus either a given cache id or a name derived from the URL, with a short file
 * extension kept. On first init it attaches an update handler: a shared HTTP download handler when
 * no cached file exists yet, or a notify handler over the existing file. Update requests are
 * ignored once loading is complete. The cache name also serves as the id and as the single cache
 * entry reported.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Base class for URL widget models
 */
public abstract class WebMedia<Model extends WidgetModel<Model>> extends WidgetModel<Model> implements IMediaFile, IWebMedia {
    /**
     * source is kept as given and passed to the download handler; url is its string form, used for
     * extension parsing and returned by getUrl.
     */
    protected CharSequence source;
    protected String url;
    protected String displayLabel;
    protected String cachePrefix;
    protected String cacheName;

    protected WebMedia() {
    }

    public WebMedia(String displayLabel, CharSequence source, String cachePrefix) {
        this(displayLabel, source, cachePrefix, null);
    }

    public WebMedia(String displayLabel, CharSequence source, String cachePrefix, String cacheId) {
        this.source = source;
        this.url = source.toString();
        this.displayLabel = displayLabel;
        this.cachePrefix = cachePrefix;
        if (cacheId == null) {
            this.cacheName = cachePrefix + HttpBinaryUpdateHandler.createCacheName(url);
        } else {
            this.cacheName = cachePrefix + cacheId;
        }

        // if url has extension, make cache name with extension
        String urlName = this.url;
        int qIndex = urlName.indexOf('?');
        if (qIndex > 0) {
            urlName = urlName.substring(0, qIndex);
        }
        String ext = FilenameUtils.getExtension(urlName);
        if (ext.length() < 5 && ext.length() > 1) {
            this.cacheName += "." + ext;
        }
    }

    @Override
    public void init(int order) {
        // The guard keeps repeated init calls from replacing the handler chosen the first time.
        if (!isInitialized()) {
            super.init(order);
            if (getUpdateHandler() == null) { // update handler may be set by derivative class
                // An existing cached file means nothing is downloaded, and the notify handler
                // works from cacheName directly.
                if (getMedia() == null) {
                    IUpdateHandler<Model> handler = HttpBinaryUpdateHandler.createSharedHandler((Model) this, this.source, cacheName);
                    setUpdateHandler(handler);
                } else {
                    IUpdateHandler<Model> handler = new NotifyUpdateHandler<Model>((Model) this, cacheName);
                    setUpdateHandler(handler);
                    if (AppContext.logger().isTrace(this)) {
                        AppContext.logger().trace(this, "media exists, using local for " + url);
                    }
                }
            }
        }
    }

    @Override
    public void runUpdate() {
        // Once the media has finished loading, the request is dropped so the file is not fetched
        // again; both activation methods below apply the same guard.
        if (!isLoadComplete()) {
            super.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        if (!isLoadComplete()) {
            super.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isLoadComplete()) {
            super.activateUpdateIfExpired();
        }
    }

    public String getCacheName() {
        return cacheName;
    }

    /**
     * Returns null when there is no cache name or when the cache manager returns no file for it;
     * init relies on this to choose the handler.
     */
    public File getMedia() {
        return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null;
    }

    protected void performUpdate() {
    }

    @Override
    public String getDisplayName() {
        return displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    /**
     * Two media with the same prefix and URL, or the same prefix and cache id, get the same id.
     */
    public String getId() {
        return getCacheName();
    }

    @Override
    public List<String> getCacheNames() {
        return Collections.singletonList(cacheName);
    }
}
