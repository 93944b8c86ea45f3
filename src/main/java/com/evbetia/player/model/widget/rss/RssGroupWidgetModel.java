/*
 * Shows an RSS feed as a group of social media widgets. init registers an HttpBinaryUpdateHandler
 * that downloads the feed into a cache file. On each successful load RssUpdateHandler calls
 * updateRss, which reads that file under the cache read lock, parses it with RssReader and a
 * shared RssDateParser, wraps up to maxEntries items as RssEntry and hands the list to
 * updateMediaWidgets. The cache file name and cache prefix both derive from url, so changing url
 * moves the cached data.
 */
package com.evbetia.player.model.widget.rss;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

public class RssGroupWidgetModel extends SocialMediaGroupWidgetModel<RssGroupWidgetModel> {

	@Expose
	private String url;

	String cacheName = null;
	RssDateParser dateParser = new RssDateParser();

	@Override
    public void init(int o) {
		super.init(o);
		if(getUpdateHandler() == null) {
			// The cache file name depends only on url, not on the widget id, unlike getCachePrefix
			// below.
			cacheName = "groupRss."+ HttpBinaryUpdateHandler.createCacheName(url);
			HttpBinaryUpdateHandler<RssGroupWidgetModel> binaryHandler = new HttpBinaryUpdateHandler<RssGroupWidgetModel>(this, url, cacheName, true, null);
			setUpdateHandler(binaryHandler);
			setUpdateInterval(getReloadIntervalMs());

			// The handler is given its success callback after it is set on the model, and that
			// callback reads the cached file instead of a response string.
			binaryHandler.setOnLoadSuccessHandler(new RssUpdateHandler());
		}
	}

	private static class RssUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssGroupWidgetModel> {
		@Override
		public void onLoadSuccess(final HttpBinaryUpdateHandler<RssGroupWidgetModel> handler, boolean isFromCache, boolean resultCached) throws UpdateException {
			handler.getModel().updateRss();
		}
	}

	private void updateRss() {
		List<ISocialData> newSocialData = loadRss();

		updateMediaWidgets(newSocialData);
	}

	/**
	 * Parse errors of any kind are logged and dispatched, then null is returned; the read lock is
	 * released in finally.
	 */
	private List<ISocialData> loadRss() {
		IAppContext appContext = AppContext.getInstance();
		appContext.getCacheManager().lockRead(cacheName);
		try {
			return parseRss(appContext.getCacheManager().getCachedFile(cacheName));
		} catch (Throwable th) {
			logError("error parsing rss", th);
			dispatchFailure("error parsing rss", th);
			return null;
		} finally {
			appContext.getCacheManager().unlockRead(cacheName);
		}
	}

	private List<ISocialData> parseRss(File rss) throws SAXException, IOException {
		List<ISocialData> result = new ArrayList<>();
		InputStream rssSource = new BufferedInputStream(new FileInputStream(rss));
		try {
			logDebug("parsing group rss from " + url);
			// A maxEntries of zero or less means no limit, so RssReader gets Integer.MAX_VALUE.
			int count = (maxEntries > 0)?maxEntries:Integer.MAX_VALUE;
			RssFeed feed = RssReader.read(rssSource, count, dateParser);

			List<RssItem> rssItemList = feed.getRssItems();
			// The loop stops at the smaller count; with maxEntries 5 and 8 parsed items, 5 entries
			// are made.
			count = Math.min(feed.getRssItems().size(), count);
			for(int i = 0; i < count; i++){
				result.add(new RssEntry(rssItemList.get(i)));
			}
		}
		finally{
			rssSource.close();
		}
		return result;
	}

	/**
	 * Adapts one RssItem to ISocialData; user fields are null and counts are zero, since feed
	 * items carry none.
	 */
	private static class RssEntry implements ISocialData{

		private RssItem rssItem;

		private RssEntry(RssItem rssItem) {
			this.rssItem = rssItem;
		}

		@Override
		public MediaType getMediaType() {
			// An item with an image URL counts as an image entry, any other as text.
			return rssItem.getImageUrl()==null?MediaType.TEXT:MediaType.IMAGE;
		}

		@Override
		public String getId() {
			// The raw item id goes through createCacheName, so reused entries are matched by that
			// derived name. An item without guid or id is known by its title, text and image.
			return HttpBinaryUpdateHandler.createCacheName(rssItem.getId() != null ? rssItem.getId()
					: rssItem.getTitle() + "\n" + rssItem.getContent() + "\n" + rssItem.getImageUrl());
		}

		@Override
		public String getUserId() {
			return null;
		}

		@Override
		public CharSequence getImageUrl() {
			return rssItem.getImageUrl();
		}

		@Override
		public CharSequence getUserPicUrl() {
			return null;
		}

		@Override
		public CharSequence getStaticImageUrl() {
			// The feed-level image, the same for every entry of one feed.
			return rssItem.getFeed().getImageUrl();
		}

		@Override
		public String getUserName() {
			return null;
		}

		@Override
		public int getLikeCount() {
			return 0;
		}

		@Override
		public int getCommentCount() {
			return 0;
		}

		@Override
		public Long getDate() {
			// An item without a pubDate gets the current time, read anew on each call.
			return (rssItem.getPubDate() == null ? new Date() : rssItem.getPubDate()).getTime();
		}

		@Override
		public String getText() {
			return rssItem.getContent();
		}

		@Override
		public String getTextTitle() {
			return rssItem.getTitle();
		}

		@Override
		public List<CharSequence> getImageSources() {
			return ImmutableList.of();
		}

		@Override
		public void assignSocialData(ISocialData data) {
			// Data of any other type is ignored, so the entry keeps its item.
			if(data instanceof  RssEntry)
				rssItem = ((RssEntry)data).rssItem;
		}
	}

	@Override
	protected String getLabelPrefix() {
		return "RssGroup";
	}

	private String _genCachePrefix;

	@Override
	protected String getCachePrefix() {
		// Computed on first use and cached, so a url changed later does not change the prefix.
		if (_genCachePrefix == null) {
			this._genCachePrefix = "rssGroup/"+getWidgetId()+"."+HttpBinaryUpdateHandler.createCacheName(this.url)+"/";
		}
		return _genCachePrefix;
	}
}
