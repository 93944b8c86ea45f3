package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportHeader;

/**
 * Creates the report entry instances used by the parsers and the upload client.
 */
public class ReportEntryFactory {

	private static final ReportEntryFactory DEFAULT = new ReportEntryFactory();

	public static ReportEntryFactory getDefault() {
		return DEFAULT;
	}

	/**
	 * An empty header to parse rows into.
	 */
	public IReportHeader createHeader() {
		return new ReportHeader();
	}

	public IReportHeader createHeaderEntry(long reportTime, String reporterId) {
		return new ReportHeader(reportTime, reporterId);
	}

	public IMediaReportEntry createMediaEntry() {
		return new MediaReportEntry();
	}

	public IEventReportEntry createEventEntry() {
		return new EventReportEntry();
	}
}
