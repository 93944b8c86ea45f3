package com.evbetia.player.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utilities for HTTP.
 * 
 */
public class HttpUtil {

	/** Simple class for raw url data */
	public static class UrlData {
		/** Url */
		public URL url;
		/** Query parameters. */
		public Map<String, Object> queryParameters;
		
		@Override
		public String toString() {
			// Keys and values are appended as stored, without encoding.
			StringBuilder dataStr = new StringBuilder();
			dataStr.append(url);
			if (queryParameters != null && !queryParameters.isEmpty()) {
				dataStr.append("?");
				for(Map.Entry<String, Object> entry: queryParameters.entrySet()) {
					dataStr.append(entry.getKey());
					dataStr.append("=");
					dataStr.append(entry.getValue());
					dataStr.append("&");
				}
				// Drops the trailing "&" left by the loop.
				dataStr.setLength(dataStr.length() - 1);
			}
			return dataStr.toString();
		}
		
	}
	
	/**
	 * Parse query parameters. Same method as {@link #parseQueryParameters(String, boolean)} but always
	 * decode values.
	 * 
	 * @param query Query.
	 * 
	 * @return Parameters.
	 */
	public static Map<String, String> parseQueryParameters(final String query) {
		return parseQueryParameters(query, true);
	}
	
	/**
	 * Parse query parameters. Same method as {@link #parseRawQueryParameters(String, boolean)} but
	 * stores values as <code>String</code>.
	 * 
	 * @param query Query.
	 *
	 * @param decode <code>True</code> if decode parameters 
	 * 
	 * @return Parameters.
	 */
	public static Map<String, String> parseQueryParameters(final String query, boolean decode) {
		// LinkedHashMap keeps parameters in query order, and a null query yields an empty map.
		Map<String, String> queryPairs = new LinkedHashMap<String, String>();
		final String[] pairs = (query != null) ? query.split("&") : new String[] {};
		for (String pair : pairs) {
			if (pair != null && pair.length() > 0) {
				final int idx = pair.indexOf("=");
				// Only the first "=" splits, so "a=b=c" maps a to "b=c". A bare "a" maps to "",
				// and "=1" is skipped. A repeated key overwrites the earlier value but keeps its
				// first position.
				if (idx > 0) {
					queryPairs.put(decode ? decodeUrl(pair.substring(0, idx)) :
						pair.substring(0, idx), decode ? decodeUrl(pair.substring(idx + 1)) :
								pair.substring(idx + 1));
				} else if (idx != 0) {
					queryPairs.put(decode ? decodeUrl(pair) : pair, "");
				} else {
					// Ignore invalid query parameter (=value)
				}
			}
		}
		
		return queryPairs;
	}

	/**
	 * Parse raw query parameters. Same method as {@link #parseQueryParameters(String, boolean)} but
	 * stores values as <code>Object</code> instead <code>String</code>.
	 * 
	 * @param query Query.
	 * 
	 * @param decode <code>True</code> if decode parameters 
	 * 
	 * @return Parameters.
	 */
	public static Map<String, Object> parseRawQueryParameters(final String query, boolean decode) {
		Map<String, Object> queryPairs = new LinkedHashMap<String, Object>();
		final Map<String, String> queryParams = parseQueryParameters(query, decode);
		for(Map.Entry<String, String> entry: queryParams.entrySet()) {
			queryPairs.put(entry.getKey(), entry.getValue());
		}
		return queryPairs;
	}
	
	/**
	 * Parse url including query parameters.
	 * 
	 * @param urlStr Url.
	 * 
	 * @param decodeParameters <code>True</code> if decode parameters.
	 * 
	 * @return Parsed url.
	 * 
	 * @throws MalformedURLException
	 */
	public static UrlData parseUrl(final String urlStr, boolean decodeParameters) throws MalformedURLException {
		UrlData urlData = new UrlData();
		
		Map<String, Object> parameters;
		
		String strUrl = urlStr;
		// Splits at the first '?'. Any "#fragment" stays inside the query part.
		int qIndex = strUrl.indexOf('?');
		if (qIndex >= 0) {
			String query = strUrl.substring(qIndex + 1);
			strUrl = strUrl.substring(0, qIndex);
			parameters = parseRawQueryParameters(query, decodeParameters);
		} else {
			// Without a '?' the parameter map is an immutable empty map.
			parameters = Collections.emptyMap();
		}
		
		urlData.url = new URL(strUrl);
		urlData.queryParameters = parameters;
		
		return urlData;
	}
	
	/**
	 * Decodes url data.
	 * 
	 * @param data Data to decode.
	 * 
	 * @return Decoded url data.
	 */
	public static String decodeUrl(final String data) {
		try {
			// Null and empty input are returned unchanged. Failures such as a malformed "%" escape
			// are rethrown as RuntimeException.
			return (data != null && data.length() > 0) ? URLDecoder.decode(data,
				"UTF-8") : data;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Encodes url data.
	 * 
	 * @param data Data to encode.
	 * 
	 * @return Encoded url data.
	 */
	public static String encodeUrl(final String data) {
		try {
			// Uses form encoding, so a space becomes "+". Null and empty input are returned
			// unchanged.
			return (data != null && data.length() > 0) ? URLEncoder.encode(data,
				"UTF-8") : data;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
