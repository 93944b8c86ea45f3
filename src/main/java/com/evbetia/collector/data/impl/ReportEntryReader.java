package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.zip.GZIPInputStream;

/**
 * Reads report entries one by one from a UTF-8 report file, plain or gzipped. An entry may be
 * reused by the parser on the next read. A row that fails to parse throws from readEntry; the row is
 * consumed, so the next call goes on with the following row.
 */
public class ReportEntryReader implements Closeable {

	final Reader reader;
	final IReportEntryParser parser;
	final CharBuffer buffer = CharBuffer.allocate(8192);
	boolean endOfInput = false;

	public ReportEntryReader(File file, IReportEntryParser parser, boolean gzipped) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			if (gzipped) {
				in = new GZIPInputStream(in);
			}
		} catch (IOException ex) {
			in.close();
			throw ex;
		}
		this.reader = new InputStreamReader(in, "UTF-8");
		this.parser = parser;
		((Buffer) buffer).limit(0);
	}

	/**
	 * Returns the next entry, or null at the end of the file.
	 */
	public IReportEntry readEntry() throws IOException {
		while (true) {
			IReportEntry entry = parser.parseNext(buffer);
			if (entry != null) {
				return entry;
			}
			if (endOfInput) {
				// a last row without a newline
				return parser.parseLast();
			}
			((Buffer) buffer).clear();
			if (reader.read(buffer) < 0) {
				endOfInput = true;
			}
			((Buffer) buffer).flip();
		}
	}

	public void close() throws IOException {
		reader.close();
	}
}
