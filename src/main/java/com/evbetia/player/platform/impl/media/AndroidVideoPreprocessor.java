/*
 * Runs once per cache item and does nothing unless video transitions are on, the name has a
 * frame-supported extension and the file is in the cache. It then either extracts a new cover
 * frame or reuses the cached one, adding the frame's name only when a cover is known to exist.
 */
package com.evbetia.player.platform.impl.media;

import android.graphics.Bitmap;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

import java.io.File;
import java.util.Set;

/**
 * Makes sure a cached cover frame exists for each cached supported video and adds the frame's
 * cache name to cacheItems.
 */
public class AndroidVideoPreprocessor extends Loggable implements IMediaProcessor {


	@Override
	public void processMedia(IAppContext context, String cacheName, Set<String> cacheItems) {
		// Casts the context to AndroidAppContext; any other IAppContext throws ClassCastException.
		if (((AndroidAppContext) context).getVideoTransitionMode().equals(VideoTransitionMode.OFF) == false) {
			if (FrameManager.isFrameSupported(cacheName)) {
				IContentCacheManager cacheMgr = AppContext.getInstance().getCacheManager();
				File fileCache = cacheMgr.getCachedFileIfExists(cacheName);
				if (fileCache != null) {
					FrameLoader loader = new FrameManager().createFrameLoader(fileCache, 0);
					// The test flag forces extraction even when a cover image is already cached.
					if (loader.cacheImageExists() == false || AppContext.TEST_FORCE_VIDEO_TRANSITION_RELOAD) {
						if (this.isLogTrace()) {
							this.logTrace("FrameLoader preparing video frame " + cacheName);
						}
						try {
							loader.extractFrames();
							Bitmap bmp = loader.getBitmap();
							if (bmp != null) {
								// The bitmap only confirms that extraction produced an image and
								// is recycled at once.
								bmp.recycle();
								cacheItems.add(loader.getCacheName());
							} else {
								this.logDebug("FrameLoader can't prepare cached video frame, no image extracted " + cacheName);
							}
						} catch (Exception e) {
							// Failures are logged, not rethrown; the frame name is not added and
							// the loader is still released below.
							this.logError("FrameLoader internal error preparing cached video frame " + cacheName, e);
						}
					} else {
						if (this.isLogTrace()) {
							this.logTrace("FrameLoader  preparing video frame: already cached " + cacheName);
						}
						cacheItems.add(loader.getCacheName());
					}
					loader.release();
				}
			}
		}
	}
}
