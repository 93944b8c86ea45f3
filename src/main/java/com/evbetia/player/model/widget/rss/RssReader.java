package com.evbetia.player.model.widget.rss;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an RSS 2.0 or Atom document into an RssFeed through RssHandler.
 */
public class RssReader {

	/**
	 * The parse is namespace aware, so RssHandler can tell media:content (MRSS) from Atom content.
	 * Qualified names are requested too, because RssHandler matches item, entry and the item fields
	 * by qName. Reading stops after maxItems items.
	 */
	public static RssFeed read(InputStream in, int maxItems, RssDateParser dateParser) throws SAXException, IOException {
		RssHandler handler = new RssHandler(maxItems, dateParser);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(in), handler);
		} catch (RssParseEndException end) {
			// item limit reached: the items read so far are the result
		} catch (ParserConfigurationException ex) {
			throw new SAXException("can't create rss parser", ex);
		}
		return handler.getResult();
	}
}
