/*
 * Checks media downloads against disk space, expected size and content type. Before connecting it
 * uses a size remembered in the cache from an earlier response. After connecting it reads
 * Content-Length, compares it with the size from the item info and records it in that size cache.
 * It then checks free space and matches the content type to the file extension.
 */
package com.evbetia.player.model.update.validators;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.item.MediaItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class MediaHttpResponseValidator extends HttpResponseValidatorBase {

	IAppContext appContext = AppContext.getInstance();
	/**
	 * Both are resolved from the AppContext singleton when the validator is constructed.
	 */
	IContentCacheManager cacheManager = appContext.getCacheManager();

	Long dataSize;

	public MediaHttpResponseValidator(Long dataSize) {
		// A null, zero or negative size means no expected size, so the size comparison is skipped.
		if (dataSize == null || dataSize <= 0)
			dataSize = null;
		this.dataSize = dataSize;
	}
	

    @Override
	public void validateBeforeConnect(String cacheName, String sizeCacheName) throws IOException {
		// The stored size lets a repeat download fail before any connection when free space is
		// short.
		if (cacheManager.isCached(sizeCacheName)) {
			try {
				long cachedSize = Long.parseLong(cacheManager.getCachedString(sizeCacheName));
				if (cacheManager.getContentCacheDir().getFreeSpace() < cachedSize) {
					throw new IOException("not enough free space to download file " + cacheName + "; file size is fetched from size cache: " + cachedSize);
				}
			}
			catch (NumberFormatException ex) {
				// An unparsable stored size is dropped so later calls do not hit it again.
				cacheManager.remove(sizeCacheName);
			}
		}
	}


	@Override
	public void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException {
		// getContentLength returns -1 when the header is absent or its value does not fit an int.
		long loadSize = connection.getContentLength();

		if (loadSize == -1) {
			throw new IOException("'content-length' header is not present for remote file " + cacheName);
		}
		
		else if (dataSize != null && loadSize != dataSize) {
			throw new IOException("content size is not equal to expected data size, fetched from playlist item info/media widget info: " + loadSize + " != " + dataSize);
		}
		
		else {
			// Stored before the free-space check, so a download refused here is refused in
			// validateBeforeConnect the next time.
			cacheManager.store(sizeCacheName, Long.toString(loadSize));

			if (loadSize > cacheManager.getContentCacheDir().getFreeSpace()) {
				throw new IOException("not enough free space to download file " + cacheName);
			}
			else {
				String extension = FilenameUtils.getExtension(cacheName).toLowerCase(Locale.ROOT);
				// "photo.JPG" becomes "jpg" after lowering and then "jpeg" here.
				if (extension.equals("jpg"))
					extension = "jpeg"; //the image type name is jpeg
					
				String allowedType = null;
				
				if (MediaItem.imageExt.contains(extension)) {
					allowedType = "image/";
				}
				// Checked after the image list, so an extension in both lists gets "video/".
				if (MediaItem.videoExt.contains(extension)) {
					allowedType = "video/";
				}
			
				if (allowedType != null) {
					validateContentType(connection, allowedType);
				}
				else {
					// Unknown extensions are accepted with only a debug log.
					AppContext.logger().debug(this, "cannot check content-type of " + cacheName + ": the extension is unknown");
				}
			}
		}
	}
}
