/*
 * Media widget model for one FTP file served from the local content cache. On the first init it
 * picks an update handler. If the cached copy is current, a notifying handler is installed and
 * onMediaAvailable fires at once. Otherwise an FtpBinaryUpdateHandler downloads the file and calls
 * onMediaAvailable when it lands. Update requests are skipped once loading completes. FtpImage
 * keeps the base playback values, while FtpVideo adds volume and loop settings and reads an MP4's
 * duration into the timeline.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.IWebMedia;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Mp4Extractor;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FtpMedia extends WidgetModel<FtpMedia> implements IMediaFile, IWebMedia, IVideoFile {

    protected final String displayLabel;
    protected final String cachePrefix;
    protected final String cacheName;
    final FtpConnectionInfo ftpConnInfo;
    final FtpEntry ftpEntry;
    final FtpService ftpService;

    public FtpMedia(
            String displayLabel,
            String cachePrefix,
            FtpConnectionInfo ftpConnInfo,
            FtpEntry ftpEntry,
            FtpService ftpService) {
        super();
        this.ftpConnInfo = ftpConnInfo;
        this.ftpEntry = ftpEntry;
        this.ftpService = ftpService;
        this.displayLabel = displayLabel;
        this.cachePrefix = cachePrefix;
        // This prefixed name is the key used both for the cache lookup in getMedia and by the
        // download handler.
        this.cacheName = this.cachePrefix + this.ftpEntry.cacheName;
    }

    @Override
    public void init(int initialIndex ) {
        // Guarded so a repeated init changes nothing, and a handler already set is kept as well.
        if ( !isInitialized() ) {
            super.init(initialIndex);
            if ( getUpdateHandler() == null ) {
                final File localMedia = getMedia();
                // Reuse needs a cached file, a modified time no older than the remote timestamp,
                // and a byte length equal to the remote size; a 499-byte local copy of a 500-byte
                // remote file is downloaded again.
                if (
                        localMedia != null &&
                                getCacheManager().getModifiedTimestamp(cacheName) >= ftpEntry.timestamp &&
                                localMedia.length() == ftpEntry.size)
                {
                    final IUpdateHandler<FtpMedia> updateHandler =
                            new NotifyUpdateHandler<>(this, cacheName);
                    setUpdateHandler(updateHandler);
                    if (isLogTrace())
                        logTrace("media exists, using local for " + ftpConnInfo.toString() + "/" + ftpEntry.name);
                    onMediaAvailable(localMedia);
                } else {
                    // The anonymous subclass hooks onLoadSuccess so that, after the base handling,
                    // a file now present in the cache is passed to onMediaAvailable; if it is
                    // absent, nothing is announced.
                    final IUpdateHandler<FtpMedia> updateHandler =
                            new FtpBinaryUpdateHandler(this, getCacheName(), false) {

                        @Override
                        protected void onLoadSuccess(boolean isLoadedFromCache, boolean isFailedLoadInCache) {
                            super.onLoadSuccess(isLoadedFromCache, isFailedLoadInCache);
                            if (FtpMedia.this.getMedia() != null )
                                FtpMedia.this.onMediaAvailable(FtpMedia.this.getMedia());
                        }
                    };
                    setUpdateHandler(updateHandler);
                }
            }
        }
    }

    /**
     * Hook that receives the local file once it is usable; it does nothing here, and FtpVideo
     * overrides it.
     */
    protected void onMediaAvailable(File localMedia) {}

    @Override
    public void runUpdate() {
        // This method and the two below it ignore update requests once isLoadComplete is true.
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

    public String getCacheName() {
        return cacheName;
    }

    @Override
    public File getMedia() {
        // Asks the app-wide cache manager for the file under the prefixed cache name; a null name
        // returns null without asking.
        return
                getCacheName() != null ?
                        getCacheManager().getCachedFileIfExists(getCacheName()) : null;
    }

    IContentCacheManager getCacheManager() {
        return AppContext.getInstance().getCacheManager();
    }

    @Override
    public String getDisplayName() {
        return displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getCachePrefix() { return cachePrefix; }

    @Override
    public float getSoundVolume() {
        // Values for non-video media: volume 0, start and end 0, and looping on.
        return 0;
    }

    @Override
    public float getStart() {
        return 0;
    }

    @Override
    public float getEnd() {
        return 0;
    }

    @Override
    public boolean isLoopEnabled() {
        return true;
    }

    public String getId() { return ftpEntry.id; }

    @Override
    public CharSequence getUrl() {
        // The URL reported is the entry id, which carries size, timestamp and cache name as query
        // parameters.
        return ftpEntry.id;
    }

    @Override
    public List<String> getCacheNames() {
        return Collections.singletonList(cacheName);
    }

    public static class FtpImage extends FtpMedia {

        public FtpImage(String displayLabel, String cachePrefix, FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, FtpService ftpService) {
            super(displayLabel, cachePrefix, ftpConnInfo, ftpEntry, ftpService);
        }
    }

    public static class FtpVideo extends FtpMedia implements IVideoFile {
        /**
         * These defaults are overwritten by the constructor arguments.
         */
        float soundVolume = 0.9F;
        boolean isLoopEnabled = true;

        public FtpVideo(
                String displayLabel,
                String cachePrefix,
                FtpConnectionInfo ftpConnInfo,
                FtpEntry ftpEntry,
                FtpService ftpService,
                float soundVolume,
                boolean isLoopEnabled
        ) {
            super(displayLabel, cachePrefix, ftpConnInfo, ftpEntry, ftpService);
            this.isLoopEnabled = isLoopEnabled;
            this.soundVolume = soundVolume;
        }

        @Override
        public float getSoundVolume() {
            return this.soundVolume;
        }

        @Override
        public float getStart() {
            return 0;
        }

        @Override
        public float getEnd() {
            return 0;
        }

        @Override
        public boolean isLoopEnabled() {
            return isLoopEnabled;
        }

        @Override
        protected void onMediaAvailable(File localMedia) {
            // After the base hook, only files whose extension is "mp4" in any letter case are
            // probed.
            super.onMediaAvailable(localMedia);

            // try to extract timeline duration from MP4 file
            if (ftpEntry.ext.toLowerCase().equals("mp4")) {
                long mp4Duration = Mp4Extractor.getDuration(localMedia);

                // Example: a 10000 ms duration sets timelineDuration to (10000 - 200) / 1000 =
                // 9.8; a result of 0 or less leaves it unchanged.
                if (mp4Duration > 0)
                    timelineDuration = (mp4Duration - 200) / 1000f;
            }
        }
    }
}
