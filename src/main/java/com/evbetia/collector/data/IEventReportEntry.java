package com.evbetia.collector.data;

import java.io.PrintWriter;

/**
 * This interface is used by the monitor service to work with the report entry
 * data describing counted events.
 * 
 */
public interface IEventReportEntry extends IAggregatableReportEntry<IEventReportEntry> {

	/**
	 * Reports the number of the event.
	 */
	long getCount();

	/**
	 * Used by the parser to initialize event report entry data.
	 */
	void init(long reportTime, String screenKey, String eventType, long count);

	/**
	 * Adds event count to the entry with the same key.
	 */
	void add(IEventReportEntry addEntry);

	/**
	 * Gets entry's key.
	 */
	IEventReportEntryKey getKey();

	/**
	 * Writes entry in the simple csv file format, terminated by a newline
	 * character.
	 */
	void writeReportEntry(PrintWriter out);

	/**
	 * Reports the time of the entry.
	 */
	long getReportTime();

}
