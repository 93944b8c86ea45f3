/*
 * Turns a URL's query string into an ordered map from decoded names to values. Pairs are split on
 * '&' and each pair at its first '='. Both parts are URL-decoded as UTF-8, a pair without '=' maps
 * to an empty value, and empty pairs are skipped.
 */
package com.evbetia.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlUtil
{
	public static Map<String, String> parseQuery(String url) throws MalformedURLException
	{
		// A malformed string throws here, before any query is read.
		return parseQuery(new URL(url));
	}

	public static Map<String, String> parseQuery(URL url)
	{
		Map<String, String> query_pairs= new LinkedHashMap<>();
		String query= url.getQuery();
		if (query == null) {
			return query_pairs;
		}
		String[] pairs= query.split("&");

		for (String pair : pairs) {
			if (pair.isEmpty()) {
				continue;
			}
			int idx= pair.indexOf("=");

			try {
				// A repeated name keeps its first place in the map but takes the last value, so
				// "a=1&a=2" gives a=2.
				query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(idx < 0 ? "" : pair.substring(idx + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		return query_pairs;
	}
}
