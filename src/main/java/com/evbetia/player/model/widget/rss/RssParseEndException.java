package com.evbetia.player.model.widget.rss;

import org.xml.sax.SAXException;

/**
 * Thrown by RssHandler once the wanted number of items is read, to stop the parse early. RssReader
 * catches it and returns what was read so far.
 */
public class RssParseEndException extends SAXException {

	private static final long serialVersionUID = 1L;

	public RssParseEndException() {
		super("rss item limit reached");
	}
}
