/*
 * Writes and reads the header row. The report time and reporter id are printed as they are,
 * without the URL encoding used by monitor rows. Parsing checks the type id and version before
 * reading the two columns.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Header row 'h' written at the start of each upload: report time and reporter id.
 */
public class ReportHeader implements IReportHeader {

	public static final char REPORT_TYPE_ID_HEADER = 'h';

	long originVersion = 1;
	long reportTime;
	String reporterId;

	public ReportHeader() {
	}

	public ReportHeader(long reportTime, String reporterId) {
		this.reportTime = reportTime;
		this.reporterId = reporterId;
	}

	public char getReportTypeId() {
		return REPORT_TYPE_ID_HEADER;
	}

	/**
	 * The version written into each header row. On parsing, any row with a greater version is
	 * rejected.
	 */
	public long getReportVersion() {
		return 1;
	}

	public long getReportOriginVersion() {
		return originVersion;
	}

	public void writeReportEntry(PrintWriter out) {
		out.print(getReportTypeId());
		out.print(';');
		out.print(getReportVersion());
		out.print(';');
		out.print(reportTime);
		out.print(';');
		// Example: time 1000 and id p1 give the row "h;1;1000;p1;" followed by a newline.
		out.print(reporterId);
		out.print(';');
		out.print('\n');
	}

	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		// This is set before validation, so a mismatched row still leaves its version recorded.
		this.originVersion = version;
		if (reportTypeId != getReportTypeId()) {
			throw new IOException("report type id mismatch, expected 'h' got '" + reportTypeId + "'");
		}
		if (version > getReportVersion()) {
			throw new IOException("report version can not be greater than parsing instance version");
		}
		// The tokenizer is already past the type id and version, so these are the third and fourth
		// columns.
		reportTime = tokenizer.nextLongColumn();
		reporterId = tokenizer.nextStringColumn();
	}

	public String toString() {
		return getClass().getName() + "{reportTime=" + reportTime + ";reporterId=" + reporterId + "}";
	}
}
