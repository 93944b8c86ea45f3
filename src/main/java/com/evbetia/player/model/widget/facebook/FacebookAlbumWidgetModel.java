/*
 * Shows photos from Facebook albums through a WebMediaCollection. The widget's own
 * HttpBinaryUpdateHandler downloads the list of photo URLs into a cache file. After each success,
 * FbAlbumUpdateHandler calls updateAlbumUrls, which reads that file under a read lock, parses up
 * to albumData.limit URLs, hands them to the collection and activates its updates. Update
 * activation, failed-download handling, access marks, loading state and termination are forwarded
 * to the collection whenever it exists. It is created in init only when albums are listed and no
 * handler exists, so otherwise media stays null and the load checks report the widget as not
 * loaded.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class FacebookAlbumWidgetModel extends WidgetModel<FacebookAlbumWidgetModel> {
	
	@Expose protected FacebookTokenData tokenData;
	@Expose protected FacebookAlbumData albumData;
	
	String cacheName;
	
	public static class FbAlbumUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<FacebookAlbumWidgetModel> {
		@Override
		public void onLoadSuccess(
				HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail)
				throws UpdateException {
			binaryHandler.getModel().updateAlbumUrls();
		}
	}
	
	static final int UPDATE_INTERVAL = 2*60000;
		

	long lastUpdateTime = 0;

	WebMediaCollection media;
	
	private volatile boolean isLoadingChildrenFinished = false;

	@Override
	public void init(int order) {
		super.init(order);
		if (!albumData.albumIds.isEmpty()) {
			if (getUpdateHandler()==null) {
				cacheName = "fb/albumUrls."+generateCacheName();
				// Item duration is configured in seconds and converted to milliseconds here; each
				// created item copies this widget's keepAspectRatio.
				media = new WebMediaCollection("Facebook Photo", "fb/photo.", getOrder(), getMediaItemDuration() * 1000) {
					@Override
					protected WebMedia<?> createMediaItem(CharSequence url) {
						WebMedia<?> mediaItem = (WebMedia<?>) super.createMediaItem(url);
						mediaItem.keepAspectRatio = FacebookAlbumWidgetModel.this.keepAspectRatio;
						return mediaItem;
					}
				};
				media.setSatisfyLoadCompleteCount(2);
				HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> albumsHandler =
						new HttpBinaryUpdateHandler<FacebookAlbumWidgetModel>(this, getUrl(), cacheName, true, new JsonHttpResponseValidator(null));
				setUpdateHandler(albumsHandler);
				setUpdateInterval(getReloadIntervalMs());
				albumsHandler.setOnLoadSuccessHandler(new FbAlbumUpdateHandler());
				// A failed list download is not retried by the handler itself.
				albumsHandler.setRetryDownloadsEnabled(false);
				// Set after the call above, so the interval set last is UPDATE_INTERVAL, 120,000
				// ms.
				setUpdateInterval(UPDATE_INTERVAL);
			}
		}
	}
	
	/**
	 * If reading or parsing fails, loadAlbumUrls has already dispatched the failure and returns
	 * null, and setUrls receives that null.
	 */
	private void updateAlbumUrls() {
		List<CharSequence> urls = loadAlbumUrls();
		media.setUrls(urls);
		media.activateUpdate();
	}
	
	@Override
	public void activateUpdate() {
		if (media != null) media.activateUpdate();
		super.activateUpdate();
	}
	
	@Override
	public void activateUpdateIfExpired() {
		if (media != null) media.activateUpdateIfExpired();
		super.activateUpdateIfExpired();
	}
	
	@Override
	public void deactivateUpdate() {
		if (media != null) media.deactivateUpdate();
		super.deactivateUpdate();
	}

	private List<CharSequence> loadAlbumUrls() {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			return parseUrls(AppContext.getInstance().getCacheManager().getCachedFile(cacheName));
		} catch (Throwable err) {
			String error = "Facebook album error";
			logError(error, err);
			dispatchFailure(error, err);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return null;	
	}

	private List<CharSequence> parseUrls(File file) throws FileNotFoundException {
		return FacebookGraph.parseAlbumPhotoResults(file, albumData.limit);		
	};
	
	private int getReloadIntervalMs() {
		return 60000;
	}
	
	private String getUrl() {
		return FacebookGraph.getAlbumPhotoUrlsQueryUrl(appContext, tokenData, albumData.albumIds, albumData.limit);
	}
	
	/**
	 * Hex MD5 over the album ids fed in order, so the same id list maps to the same cache file
	 * from run to run. If the digest cannot be made, the ids are concatenated and passed through
	 * createCacheName instead.
	 */
	public String generateCacheName() {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for(String id:albumData.albumIds)
				md5.update(id.getBytes(Charset.defaultCharset()));
			return new String(Hex.encodeHex(md5.digest()));
		} catch (Exception err) {
			AppContext.logger().warn(this, "error processing digest of album ids", err);
			StringBuilder concat = new StringBuilder();
			for(String id:albumData.albumIds)
				concat.append(id);
			return HttpBinaryUpdateHandler.createCacheName(concat.toString());
		}
	}
	
	/**
	 * Latches true once both the base and the collection report finished, so later calls skip the
	 * checks; retryFailedDownloads clears the latch while failures remain.
	 */
	@Override
	public boolean isLoadingElementsFinished() {
		if (!this.isLoadingChildrenFinished) {
			if (super.isLoadingElementsFinished() && media != null) {
				this.isLoadingChildrenFinished = this.media.isLoadingElementsFinished();
			} else {
				this.isLoadingChildrenFinished = false;
			}
		}
		return this.isLoadingChildrenFinished;
	};
	
	@Override
	public void resetFailedDownloads() {
		if (media!=null)
			media.resetFailedDownloads();
	}
	
	/**
	 * Base failures are checked first, and the collection is asked only if there are none. A
	 * missing collection counts as a failure, and any failure clears the finished latch.
	 */
	@Override
	public boolean retryFailedDownloads() {
		boolean hasFailedDownloads = super.retryFailedDownloads();
		if (!hasFailedDownloads) {
			if (media != null)
				hasFailedDownloads = media.retryFailedDownloads(); 
			else
				hasFailedDownloads = true;
		}
		this.isLoadingChildrenFinished = this.isLoadingChildrenFinished && !hasFailedDownloads;
		return hasFailedDownloads;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && media != null && media.isCompletelyLoaded();
	};
	
	/**
	 * Once the base has loaded without error, progress comes from the collection's elements
	 * instead of the base's.
	 */
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		
		if (super.isLoadingElementsFinished() && media != null && !super.hasError())
			media.getLoadingElements(loadingList);
		else
			super.getLoadingElements(loadingList);
	}
	
	@Override
	public String getDisplayName() {
		return "Facebook Album";
	}
	
	public WebMediaCollection getMedia() {
		return media;
	}
	public int getMediaItemDuration() {
		return albumData.itemDuration;
	}
	
	/**
	 * Also refreshes the access time of the cached album list and of the collection's items.
	 */
	@Override
	public void markAccessed() {
		super.markAccessed();
		if (cacheName != null)
			AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
		if (media != null)
			media.markAccessed();
	}
	
	@Override
	public synchronized void terminate() {
		super.terminate();
		if(media != null) {
			media.terminate();
		}
	}
}
