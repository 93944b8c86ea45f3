/*
 * Reads rows from a CharBuffer one at a time and hands each to a reusable entry chosen by the
 * first column: m for media, e for event and h for the header. The second column is read as the
 * row version and passed, together with the type, to the entry's parseReportEntry, which reads the
 * rest. Because the same three objects are refilled, an entry returned by parseNext is overwritten
 * by the next row of its type.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * This parser reuses its entry instances and tokenizer state, thus this
 * instance is not thread safe.
 * 
 * 
 */
public class MediaReportEntryParser implements IReportEntryParser {

	IReportHeader header = ReportEntryFactory.getDefault().createHeader();

	IMediaReportEntry mediaEntry = ReportEntryFactory.getDefault().createMediaEntry();
	IEventReportEntry eventEntry = ReportEntryFactory.getDefault().createEventEntry();
	RowTokenizer rowTokenizer = new RowTokenizer();

	public MediaReportEntryParser() {
	}

	public IReportEntry parseNext(CharBuffer in) throws IOException {
		IReportEntry entry = null;
		// When nextRow finds no row, entry stays null; a null return means no row was available.
		if (rowTokenizer.nextRow(in)) {
			char reportTypeId = rowTokenizer.nextCharColumn();
			switch (reportTypeId) {
			case MediaReportEntry.REPORT_TYPE_ID_MEDIA:
				entry = mediaEntry;
				break;
			case EventReportEntry.REPORT_TYPE_ID_EVENT:
				entry = eventEntry;
				break;
			case 'h':
				entry = header;
				break;
			default:
				// Unknown types are reported both as a character and in hex, for example 'x' shows
				// as 0x78, so control characters are visible in the message.
				throw new IOException("unknown report row type '" + reportTypeId + "' (0x" + Integer.toHexString(reportTypeId) + ")");
			}
			long version;
			try {
				version = rowTokenizer.nextLongColumn();
			} catch (Exception ex) {
				throw new IOException("can't parse report entry version", ex);
			}
			entry.parseReportEntry(version, reportTypeId, rowTokenizer);
		}
		return entry;
	}

	public IReportEntry parseLast() throws IOException {
		// Runs parseNext with a null buffer, so what happens to any remaining input depends on how
		// RowTokenizer.nextRow handles null.
		return parseNext(null);
	}

}
