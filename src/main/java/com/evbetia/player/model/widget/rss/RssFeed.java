package com.evbetia.player.model.widget.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed RSS channel or Atom feed: the feed-level link, title and image plus its items in
 * document order.
 */
public class RssFeed {

	private String link;
	private String title;
	private String imageUrl;
	private final List<RssItem> rssItems = new ArrayList<RssItem>();

	public void addRssItem(RssItem item) {
		rssItems.add(item);
	}

	public List<RssItem> getRssItems() {
		return rssItems;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The channel image (RSS &lt;image&gt;&lt;url&gt;), or null when the feed has none.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
