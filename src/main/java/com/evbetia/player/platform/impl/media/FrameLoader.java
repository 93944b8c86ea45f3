package com.evbetia.player.platform.impl.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.ContentCacheManager;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One frame of a video file, kept as a JPEG image in the content cache next to the video. Position
 * 0 is the cover frame shown before the video plays.
 */
public class FrameLoader extends Loggable {

    static final String FRAME_SUFFIX = ".frame";
    static final String IMAGE_SUFFIX = ".jpg";
    static final int JPEG_QUALITY = 90;

    final File media;
    final long targetPosition;
    final String cacheName;

    private Bitmap bitmap;
    private MediaMetadataRetriever retriever;

    /**
     * @param startFrameTime position of the frame in ms
     */
    public FrameLoader(File media, long startFrameTime) {
        this.media = media;
        this.targetPosition = startFrameTime;
        this.cacheName = createCacheName(media, startFrameTime);
    }

    /**
     * The video's path inside the cache (its bare name when it is elsewhere) plus the frame
     * position, e.g. "clip.mp4.frame0.jpg".
     */
    static String createCacheName(File media, long position) {
        String name = media.getName();
        String cacheDir = getCacheManager().getContentCacheDir().getAbsolutePath() + File.separator;
        String mediaPath = media.getAbsolutePath();
        if (mediaPath.startsWith(cacheDir)) {
            name = mediaPath.substring(cacheDir.length()).replace('\\', '/');
        }
        return name + FRAME_SUFFIX + position + IMAGE_SUFFIX;
    }

    static IContentCacheManager getCacheManager() {
        return AppContext.getInstance().getCacheManager();
    }

    public String getCacheName() {
        return cacheName;
    }

    public File getCacheImage() {
        return getCacheManager().getCachedFile(cacheName);
    }

    public boolean cacheImageExists() {
        return getCacheManager().getCachedFileIfExists(cacheName) != null;
    }

    public long getTargetPosition() {
        return targetPosition;
    }

    /**
     * The frame from the last extractFrames or loadCachedCover, or null. The caller owns it and
     * recycles it; release does not.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Decodes the frame at the target position (the nearest sync frame) and stores it as the cache
     * image. When the video gives no frame, the bitmap stays null and nothing is stored.
     */
    public void extractFrames() throws Exception {
        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(media.getAbsolutePath());
        }
        bitmap = retriever.getFrameAtTime(targetPosition * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bitmap != null) {
            saveCacheImage(bitmap);
        } else {
            logWarning("no frame at " + targetPosition + " ms in " + media.getName());
        }
    }

    /**
     * Written to a temporary file first, so a reader never sees a partial image.
     */
    private void saveCacheImage(Bitmap frame) throws IOException {
        File image = getCacheImage();
        File tmp = new File(image.getPath() + ContentCacheManager.TMP_SUFFIX);
        OutputStream out = new FileOutputStream(tmp);
        try {
            frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(image)) {
            tmp.delete();
            throw new IOException("can't store frame image " + image);
        }
        if (isLogTrace()) {
            logTrace("stored frame " + cacheName);
        }
    }

    /**
     * Reads the cached image into the bitmap; it stays null when the image is missing or can't be
     * decoded.
     */
    public void loadCachedCover() {
        File image = getCacheImage();
        bitmap = image.exists() ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null;
        if (bitmap == null) {
            logWarning("can't load cached frame " + cacheName);
        }
    }

    /**
     * Frees the video decoder. The bitmap is left to its owner.
     */
    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                logWarning("error releasing frame retriever", e);
            }
            retriever = null;
        }
    }
}
