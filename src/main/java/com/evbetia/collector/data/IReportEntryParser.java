package com.evbetia.collector.data;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * Parses report rows from text that arrives in buffers.
 */
public interface IReportEntryParser {

	/**
	 * Returns the entry of the next complete row in the buffer, or null when the buffer holds no
	 * further complete row; its remaining text is kept for the next call.
	 */
	IReportEntry parseNext(CharBuffer in) throws IOException;

	/**
	 * Returns the entry of the kept text once no more input follows, or null when none is kept.
	 */
	IReportEntry parseLast() throws IOException;

}
