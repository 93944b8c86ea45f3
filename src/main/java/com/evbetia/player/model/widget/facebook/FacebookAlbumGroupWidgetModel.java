/*
 * Loads photos from one or more Facebook albums for a social media group widget. init builds a
 * Graph query URL and, if no handler is set yet, installs a FacebookUpdateHandler that fetches the
 * URL into a cache file under a per-widget prefix and repeats on the widget's reload interval.
 * After each successful load the handler calls updateMedia, which parses the JSON while holding a
 * read lock on that cache entry and passes the resulting items to updateMediaWidgets.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.io.StringReader;
import java.util.List;

public class FacebookAlbumGroupWidgetModel extends SocialMediaGroupWidgetModel<FacebookAlbumGroupWidgetModel> {
	
	@Expose protected FacebookTokenData tokenData;
	@Expose protected FacebookAlbumData albumData;
	
	String url, cacheName;
	
      
	long lastUpdateTime = 0;
	private String _genCachePrefix;

	@Override
	public void init(int order) {
		if (!isInitialized()) {
			// url must be set before getCachePrefix first runs, because the prefix is built from
			// it and then cached, so later URL changes do not alter it.
			url = FacebookGraph.getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumData.albumIds, maxEntries);
			super.init(order);
			if (isValid()) {
				if (getUpdateHandler()==null && url!=null) {
			        String cachePrefix = getCachePrefix();
					cacheName = cachePrefix+"photolist.json";
					FacebookUpdateHandler photoHandler = new FacebookUpdateHandler(this, url, cacheName);		
					setUpdateHandler(photoHandler);
					setUpdateInterval(getReloadIntervalMs());
				}
			} else {
				appContext.getLogger().error(this, "no valid facebook data");
				
			}
		}
	}
		
	static class FacebookUpdateHandler extends HttpUpdateHandler<FacebookAlbumGroupWidgetModel> {
		public FacebookUpdateHandler(FacebookAlbumGroupWidgetModel model, String url, String cacheName) {
			super(model, url, cacheName);
			setResponseValidator(new JsonHttpResponseValidator(null));
		}
		
		@Override
		protected void onLoadSuccess(String content) throws UpdateException {
			getModel().updateMedia(content);
		}

	};
	/**
	 * A load that completes after terminate is dropped.
	 */
	private void updateMedia(String content) {
		if (!this.isTerminated()) {
			List<ISocialData> items = parsePhotos(content);
			updateMediaWidgets(items);
		}
	}


	@Override
	protected String getLabelPrefix() {
		return "Facebook";
	}

	@Override
	protected String getCachePrefix() {
		if (this._genCachePrefix == null)
			this._genCachePrefix = "facebook/" + this.getWidgetId() + '.'+HttpBinaryUpdateHandler.createCacheName(getUrl()) + '/';
		return this._genCachePrefix;
	}

	private List<ISocialData> parsePhotos(String content) {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			// E.g. maxDays 7 gives a cutoff of now minus 604,800,000 ms; zero or negative maxDays
			// passes 0L.
			Long minDate = maxDays > 0 ? TimeProvider.currentTimeMillis() - maxDays
					* 24 * 60 * 60 * 1000L : 0L;
			return FacebookGraph.parseAlbumPhotoMediaResults(new StringReader(content), maxEntries, minDate);
		} catch (Throwable err) {
			String error = "error parsing Facebook result";
			logError(error, err);
			dispatchFailure(error, err);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return null;
	}
	
	private String getUrl() {
		return this.url;
	}
		
	public boolean isValid() {
		return true;
	}


}
