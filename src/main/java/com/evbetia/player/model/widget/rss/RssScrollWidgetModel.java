/*
 * Widget model that shows an RSS feed as rolling text entries. init wires an
 * HttpBinaryUpdateHandler that downloads the feed into a cache file on a timer. After each
 * successful load, RssUpdateHandler calls updateRss, which parses the cached file under a read
 * lock and converts items to TextEntryData through rssFormat. The entries are replaced, and a
 * content update dispatched, only when they differ from the current ones.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.xml.sax.SAXException;

public class RssScrollWidgetModel extends RollingTextWidgetModel<RssScrollWidgetModel> {

	@Expose
	private RssFormatData rssFormat = new RssFormatData();
	@Expose
	private List<TextEntryData> textEntries;
	String url;
	String cacheName;
	RssDateParser dateParser;

	public RssScrollWidgetModel() {
		this.cacheName = null;
		this.textEntries = CollectionsUtil.newArrayList();
		this.dateParser = new RssDateParser();
	}

	public synchronized List<TextEntryData> getEntries() {
		return this.textEntries;
	}

	/**
	 * Replaces the entries and prepares content only when the new list differs by equals. Returns
	 * whether anything changed. updateRss never passes null: a failed load keeps the shown entries.
	 */
	private boolean setEntries(List<TextEntryData> entries) {
		boolean dataChanged;
		if(!ObjectUtils.equals(getEntries(), entries)) {
			this.textEntries = entries;
			prepareContent(entries, true);
			dataChanged = true;
		} else {
			dataChanged = false;
		}
		return dataChanged;
	}

	@Override
	public void init(int zOrder) {
		super.init(zOrder);
		// Guarded so repeated init calls keep the existing handler; the cache name derives from
		// the template-evaluated url, so different feeds get different cache entries.
		if (getUpdateHandler() == null) {
			this.url = rssFormat.url;
			this.url = evaluateTemplate(this.url, null, null).toString();
			this.cacheName = "rss." + HttpBinaryUpdateHandler.createCacheName(this.url);
			HttpBinaryUpdateHandler<RssScrollWidgetModel> rssHandler = new HttpBinaryUpdateHandler<RssScrollWidgetModel>(this, this.url, this.cacheName, true, null);
			setUpdateHandler(rssHandler);
			setUpdateInterval(getReloadIntervalMs());
			rssHandler.setRetryDownloadsEnabled(false);
			rssHandler.setOnLoadSuccessHandler(new RssUpdateHandler());
		}
	}

	private int getReloadIntervalMs() {
		// reloadInterval is in minutes, e.g. 5 gives 5 * 60 * 1000 = 300000 ms.
		return this.rssFormat.reloadInterval * 60 * 1000;
	}

	private void updateRss() {
		List<TextEntryData> entries = loadRss();
		// A null result means loadRss has already logged and dispatched the failure, so the
		// current entries stay shown.
		if(entries == null) {
			return;
		}
		if(setEntries(entries)) {
	        dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
		} else if(isLogDebug()) {
			logDebug("rss '" + this.url + "' not changed");
		}
	}

	private List<TextEntryData> loadRss() {
		// The read lock is held for the whole parse and released in finally, even when parsing
		// throws.
		AppContext.getInstance().getCacheManager().lockRead(this.cacheName);
		try {
			return parseRss(AppContext.getInstance().getCacheManager().getCachedFile(this.cacheName));
		} catch(Throwable ex) {
			logError("error parsing rss", ex);
			dispatchFailure("error parsing rss", ex);
			return null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(this.cacheName);
		}
	}

	private List<TextEntryData> parseRss(File file) throws SAXException, IOException {
		List<TextEntryData> entries = new ArrayList<TextEntryData>();
		InputStream input = new BufferedInputStream(new FileInputStream(file));
		try {
			logDebug("parsing rss from " + this.rssFormat.url);
			// A non-positive maxEntryCount falls back to 10; the same limit is passed to the
			// reader and applied again when copying items.
			int reqCount = this.rssFormat.maxEntryCount > 0 ? this.rssFormat.maxEntryCount : 10;
			RssFeed feed = RssReader.read(input, reqCount, dateParser);
			List<RssItem> items = feed.getRssItems();
			int count = Math.min(feed.getRssItems().size(), reqCount);
			for (int i = 0; i < count; i++) {
				RssItem item = items.get(i);
				TextEntryData entry = new TextEntryData();
				entry.id = item.getId();
				entry.date = item.getPubDate();
				entry.title = this.rssFormat.formatRssTitle(item);
				entry.text = this.rssFormat.formatRssText(item);
				entries.add(entry);
			}
			if (isLogDebug()) {
				logDebug("done parsing rss from " + this.rssFormat.url);
			}
		} finally {
			// Closed in finally so the file handle is released on parse failures too.
			input.close();
		}
		return entries;
	}

	/**
	 * Static, so it holds no widget reference; the model is taken from the binary handler on each
	 * callback. The cache flags are ignored, so cached and fresh loads are handled alike.
	 */
	public static class RssUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssScrollWidgetModel> {

		@Override
		public void onLoadSuccess(
				HttpBinaryUpdateHandler<RssScrollWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
			binaryHandler.getModel().updateRss();
		}
	}
}
