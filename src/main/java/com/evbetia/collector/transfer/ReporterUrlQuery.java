package com.evbetia.collector.transfer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The query part that names the reporting player in every collector request.
 */
public class ReporterUrlQuery {

	public static final String REPORTER_ID_PARAM = "reporterId";

	/**
	 * Appends "reporterId=<id>" with the id URL-encoded (UTF-8).
	 */
	public static void toQueryString(String reporterId, StringBuilder query) {
		try {
			query.append(REPORTER_ID_PARAM).append('=').append(URLEncoder.encode(reporterId, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
