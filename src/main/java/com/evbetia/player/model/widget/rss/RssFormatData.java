package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Feed settings of an RSS scroll widget ("rssFormat" in the widget JSON).
 */
public class RssFormatData extends ModelData {

	/**
	 * Feed url; it may hold ${...} templates.
	 */
	@Expose
	public String url;
	/**
	 * Minutes between reloads.
	 */
	@Expose
	public int reloadInterval;
	/**
	 * Entries shown; 0 or less means 10.
	 */
	@Expose
	public int maxEntryCount;

	/**
	 * The entry title is the item title.
	 */
	public String formatRssTitle(RssItem item) {
		return item.getTitle();
	}

	/**
	 * The entry text is the item description (RSS) or content (Atom); html is stripped when the
	 * rolling text is built.
	 */
	public String formatRssText(RssItem item) {
		return item.getContent();
	}
}
