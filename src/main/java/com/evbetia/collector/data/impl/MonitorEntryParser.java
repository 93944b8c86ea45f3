package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * Parses monitor rows: player info 'i' and player update 'u'. Unlike MediaReportEntryParser it
 * returns a new entry for every row, because callers keep the entries. Not thread safe.
 */
public class MonitorEntryParser implements IReportEntryParser {

	RowTokenizer rowTokenizer = new RowTokenizer();

	public IReportEntry parseNext(CharBuffer in) throws IOException {
		IReportEntry entry = null;
		if (rowTokenizer.nextRow(in)) {
			char reportTypeId = rowTokenizer.nextCharColumn();
			switch (reportTypeId) {
			case MonitorPlayerInfo.REPORT_TYPE_ID_INFO:
				entry = new MonitorPlayerInfo();
				break;
			case MonitorPlayerUpdate.REPORT_TYPE_ID_UPDATE:
				entry = new MonitorPlayerUpdate();
				break;
			default:
				throw new IOException("unknown monitor row type '" + reportTypeId + "' (0x" + Integer.toHexString(reportTypeId) + ")");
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
		return parseNext(null);
	}

}
