package com.evbetia.player.model.widget.rss;

import java.util.Date;

/**
 * One RSS item or Atom entry. The id comes from guid (RSS) or id (Atom), the content from
 * description or content, and the image from the first image media:content.
 */
public class RssItem {

	private String id;
	private String title;
	private String content;
	private String imageUrl;
	private Date pubDate;
	private RssFeed feed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Null when the item has no pubDate or updated element.
	 */
	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public RssFeed getFeed() {
		return feed;
	}

	public void setFeed(RssFeed feed) {
		this.feed = feed;
	}
}
