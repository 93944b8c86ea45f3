/*
 * Uploads report text as UTF-8, wrapped in a GZIPOutputStream, sent with content encoding gzip and
 * the format GZIP.
 */
package com.evbetia.collector.transfer.impl;

import com.evbetia.collector.transfer.ReportPayloadHandler;

import java.util.zip.GZIPOutputStream;

/**
 * Report text compressed with gzip.
 */
public class ReportGzipPayloadHandler extends ReportPayloadHandler {

	public ReportGzipPayloadHandler() {
		super(PayloadType.GZIP, "text/plain; charset=UTF-8", "gzip", GZIPOutputStream.class);
	}
}
