/*
 * SAX handler that builds an RssFeed from an RSS or Atom document, one RssItem per item or entry
 * element. startDocument creates the feed, and startElement opens items and picks media images.
 * characters collects text, and endElement routes that text either to the feed (before the first
 * item) or to the current item through a table of setters keyed by lowercased element name.
 * Parsing is cut short with RssParseEndException once maxElements items have been opened, and
 * getResult returns the feed.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.item.MediaItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {

	private interface ItemFieldSetter {
		void set(RssItem item, String value);
	}

	private static final String MRSS_NAMESPACE = "http://search.yahoo.com/mrss/";

	/**
	 * Never invoked: endElement compares setters against this instance and parses dates through
	 * dateParser instead, so it only acts as a marker in itemSetters.
	 */
	private static ItemFieldSetter itemDateSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) { 
			throw new NotImplementedException();
		}};

	private static ItemFieldSetter itemTitleSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) { 
			item.setTitle(value);
		}};

	private static ItemFieldSetter itemContentSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) { 
			item.setContent(value); 
		}};

	private static ItemFieldSetter itemIdSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) { 
			item.setId(value); 
		}};

	/**
	 * Keys are lowercase because endElement lowercases qName before the lookup; RSS and Atom
	 * synonyms share one setter, e.g. both guid and id set the item id.
	 */
	private static Map<String, ItemFieldSetter> itemSetters = new HashMap<String, ItemFieldSetter>();
	
	static {
		itemSetters.put("id", itemIdSetter);
		itemSetters.put("guid", itemIdSetter);
		itemSetters.put("title", itemTitleSetter);
		itemSetters.put("content", itemContentSetter);
		itemSetters.put("description", itemContentSetter);
		itemSetters.put("pubdate", itemDateSetter);
		itemSetters.put("updated", itemDateSetter);
	}

	
	private RssFeed rssFeed;
	private RssItem rssItem;
	/**
	 * Holds the text of the most recently started element; startElement clears it, so a parent
	 * element's end sees only the text that came after its last child started.
	 */
	private StringBuilder stringBuilder;
	int itemCount = 0;
	Map<String, Long> setterTimes = new HashMap();
	int maxElements;
	RssDateParser dateParser;

	public RssHandler(int maxElements, RssDateParser rssDateParser) {
		this.stringBuilder = new StringBuilder();
		this.maxElements = maxElements;
		this.dateParser = rssDateParser;
	}

	@Override
	public void startDocument() {
		AppContext.logger().trace(this, "RSS startDocument");
		this.rssFeed = new RssFeed();
	}

	public RssFeed getResult() {
		return this.rssFeed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only the first qualifying media:content of an item is kept, and any seen before the
		// first item are dropped because rssItem is still null.
		if (uri.equals(MRSS_NAMESPACE) && localName.equals("content")) {
			// <media:content url="http://media.investopedia.com/nlp/kw/4430130-stock.jpg" type="image/jpeg" height="96" width="96" mrss:source="investopedia" />
			String imageUrl = getImageUrl(attributes);
			if (rssItem != null && rssItem.getImageUrl() == null && imageUrl != null) {
				rssItem.setImageUrl(imageUrl);
			}
		}

		this.stringBuilder.setLength(0);
		if (qName.equals("item") || qName.equals("entry")) {
			if (this.rssFeed != null) {
				// With maxElements 10, the eleventh item start finds itemCount at 10, ends the
				// document and throws, so no later elements are processed.
				if (itemCount >= this.maxElements) {
					endDocument();
					throw new RssParseEndException();
				}
				itemCount++;
				this.rssItem = new RssItem();
				this.rssItem.setFeed(this.rssFeed);
				this.rssFeed.addRssItem(this.rssItem);
			}
		}
	}

	/**
	 * The url is accepted only if it looks like an image. An explicit medium must equal image.
	 * Without medium, a type must start with image/, and without type the lowercased url must
	 * contain a dot plus one of MediaItem.imageExt. Returns null otherwise, or when url is absent.
	 */
	private String getImageUrl(Attributes attr) {
		String url = attr.getValue("url");
		if (url == null)
			return null;
		String medium = attr.getValue("medium");
		if (medium != null) {
			if (medium.equals("image"))
				return url;
		} else {
			String type = attr.getValue("type");
			if (type == null) {
				for (String ext : MediaItem.imageExt) {
					if (url.toLowerCase().contains("." + ext))
						return url;
				}
			} else if (type.startsWith("image/"))
				return url;
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// assigned.
		this.stringBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName == null || qName.isEmpty())
			return;
		qName = qName.toLowerCase(Locale.getDefault());
		// Once the first item starts, rssItem is never reset, so feed link, title and url are only
		// taken from elements that end before it.
		if (this.rssFeed != null && this.rssItem == null) {
			if (qName.equals("link")) {
				this.rssFeed.setLink(getCurrentString());
			} else if (qName.equals("title")) {
				this.rssFeed.setTitle(getCurrentString());
			} else if (qName.equals("url")) {
				this.rssFeed.setImageUrl(getCurrentString());
			}
		} else if (this.rssItem != null) {
			ItemFieldSetter setter = itemSetters.get(qName);
			if (setter != null) {
				String str = getCurrentString();
				// Date elements go through dateParser into setPubDate; every other mapped element
				// goes through its own setter.
				if (setter != itemDateSetter)
					setter.set(rssItem, str);
				else
					rssItem.setPubDate(dateParser.parseDateString(str));
			}
		}
	}

	/**
	 * Trims leading and trailing whitespace in place, modifying the builder itself; e.g. "\n
	 * Title \n" becomes "Title".
	 */
	private String getCurrentString() {
		while(this.stringBuilder.length() > 0 && Character.isWhitespace(this.stringBuilder.charAt(0))) {
			this.stringBuilder.replace(0, 1, "");
		}
		while(this.stringBuilder.length() > 0 && Character.isWhitespace(this.stringBuilder.charAt(this.stringBuilder.length() - 1))) {
			this.stringBuilder.replace(this.stringBuilder.length() - 1, this.stringBuilder.length(), "");
		}
		return this.stringBuilder.toString();
	}
}
