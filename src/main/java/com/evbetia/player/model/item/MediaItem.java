/*
 * Base for playlist items backed by a downloaded file, deciding in init whether the file is
 * fetched over HTTP or taken from the local cache. init derives the cache name from the item key,
 * checks the cached file and its signature, and installs the matching update handler. getMedia,
 * getDownloadStatus and the update overrides then work through that cache name and handler. The
 * update methods do nothing once the handler reports the load complete, while preload bypasses
 * that check to start the update directly.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaItem<Model extends PlaylistItem<Model>> extends PlaylistItem<Model> implements IMediaFile {

    /**
     * Extensions that the JSON adapter maps to PhotoItem and VideoItem; entries must be lower case
     * because lookups lower-case the extension first.
     */
    public static final Set<String> imageExt =
            new HashSet<String>(Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "tiff"));
    public static final Set<String> videoExt = new HashSet<String>(Arrays.asList("mp4", "3gp", "webm", "flv"));

    @Expose
    public Long dataSize;
    /**
     * Assigned only in init, so getMedia and getDownloadStatus depend on init having run.
     */
    String cacheName;

    @Override
    public void init(int order) {
        boolean signatureIncorrect = false;
        if (isInitialized()) {
            return;
        }
        super.init(order);

        // An already installed handler is kept; only a missing one is created here.
        if (getUpdateHandler() == null) {
            cacheName = "media." + getKey();

            // use the cached file only if it exists, reload is not forced and its signature matches
            boolean fileNotAvailable = getMedia() == null || forceLoadHandler();
            // The signature is only checked when a cached file exists and reload isn't forced; a
            // mismatch is treated like a missing file.
            if (!fileNotAvailable && !AppContext.getInstance().getCacheManager().checkFileSignature(cacheName)) {
                signatureIncorrect = true;
            }

            if (fileNotAvailable || signatureIncorrect) {
                if (signatureIncorrect) {
                    AppContext.logger().trace(this, "media exists, but the signature is incorrect, rejecting: " + getKey());
                }
                // A null or non-positive size is still passed to the validator as is; only the
                // warning is added.
                if (dataSize == null || dataSize <= 0) {
                    AppContext.logger().warn(this, "media size is not received from the server, the size check is off");
                }
                IUpdateHandler<Model> handler = HttpBinaryUpdateHandler.createSharedHandler(
                        (Model) this, AppContext.getInstance().getCreativeUrl(getKey()), cacheName, new MediaHttpResponseValidator(dataSize));
                setUpdateHandler(handler);
            } else {
                if (AppContext.logger().isTrace(this)) {
                    AppContext.logger().trace(this, "media exists, using local for " + getKey());
                }
                // The cached file is kept, so this handler gets only the cache name and no
                // download URL.
                setUpdateHandler(new NotifyUpdateHandler<Model>((Model) this, cacheName));
            }
        }
    }

    public void preload(int order) {
        if (isInitialized()) return;
        super.preload(order);

        // init installs the update handler that the following runUpdate call relies on.
        init(order);

        // run the update directly, skipping the load-complete check
        super.runUpdate();
    }

    /**
     * Subclasses may override this; returning true makes init ignore any cached file and download
     * again.
     */
    protected boolean forceLoadHandler() {
        return AppContext.TEST_FORCE_CACHED_RELOAD;
    }

    @Override
    public void runUpdate() {
        // Once the handler reports the load complete, the update is skipped; the same guard
        // applies to both activate methods below.
        if (isLoadComplete()) return;

        super.runUpdate();
    }

    @Override
    public void activateUpdate() {
        if (isLoadComplete()) return;

        super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        if (isLoadComplete()) return;

        super.activateUpdateIfExpired();
    }

    @Override
    public File getMedia() {
        return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
    }

    protected void performUpdate() {

    }

    @Override
    public String getDisplayName() {
        // For key "clip.mp4" labelled "Promo" this gives "mp4 (Promo)".
        return FilenameUtils.getExtension(getKey()) + " (" + super.getDisplayName() + ")";
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        downloadStatusSnapshot.add(cacheName, getUpdateHandler());
    }
}
