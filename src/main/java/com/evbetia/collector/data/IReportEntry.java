package com.evbetia.collector.data;

import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A report row: a type id character, the row format version, then the entry's own columns, all
 * separated by ';' and ended by a newline.
 */
public interface IReportEntry {

	/**
	 * The character that starts the entry's rows.
	 */
	char getReportTypeId();

	/**
	 * The row format version this instance writes.
	 */
	long getReportVersion();

	/**
	 * The version of the row this entry was parsed from.
	 */
	long getReportOriginVersion();

	/**
	 * Writes entry in the simple csv file format, terminated by a newline
	 * character.
	 */
	void writeReportEntry(PrintWriter out);

	/**
	 * Reads the columns after the type id and version, which the parser has already taken from the
	 * tokenizer.
	 */
	void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException;

}
