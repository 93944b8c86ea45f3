/*
 * Counts how often one event type occurred on one screen, as of a report time, keyed by an
 * EventReportEntryKey built from the screen key and the event type. Entries go to and come from
 * semicolon-separated rows laid out as e;1;time;screen;event;count; and parseReportEntry expects
 * the tokenizer to have already consumed the type and version columns. Entries with equal keys
 * merge through add. The String form of init rewrites the current key in place, so one instance
 * can be refilled row after row.
 */
package com.evbetia.collector.data.impl;

import com.google.common.base.Objects;
import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IEventReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Report entry counting events of a given type on a screen.
 * 
 */
public class EventReportEntry implements IEventReportEntry {

	public static final char REPORT_TYPE_ID_EVENT = 'e';

	public static final long serialVersionUID = 1;

	/**
	 * Version of the row this entry was parsed from. It starts at 1, parseReportEntry overwrites
	 * it, and equals compares it.
	 */
	long originVersion = 1;

	EventReportEntryKey key;
	long count;
	long reportTime;

	public EventReportEntry() {
	}

	protected EventReportEntry(EventReportEntryKey key, long count, long reportTime) {
		this.key = key;
		this.count = count;
		this.reportTime = reportTime;
	}

	public EventReportEntry(long reportTime, String screenKey, String eventType, long count) {
		this(new EventReportEntryKey(screenKey, eventType), count, reportTime);
	}

	protected void init(long reportTime, EventReportEntryKey key, long count) {
		this.reportTime = reportTime;
		this.key = key;
		this.count = count;
	}

	/**
	 * When a key already exists, its init is called instead of allocating a new key, so every
	 * holder of that key object sees the new screen and event type.
	 */
	public void init(long reportTime, String screenKey, String eventName, long count) {
		if (key == null) {
			key = new EventReportEntryKey(screenKey, eventName);
		} else {
			key.init(screenKey, eventName);
		}
		init(reportTime, key, count);
	}

	public char getReportTypeId() {
		return REPORT_TYPE_ID_EVENT;
	}

	public long getReportVersion() {
		return 1;
	}

	public long getReportOriginVersion() {
		return originVersion;
	}

	public IEventReportEntryKey getKey() {
		return key;
	}

	public long getCount() {
		return count;
	}

	public long getReportTime() {
		return reportTime;
	}

	/**
	 * Example: an entry with count 3 at time 100 plus one with count 2 at time 150 leaves count 5
	 * at time 150. A different key throws IllegalArgumentException and changes nothing.
	 */
	public void add(IEventReportEntry addEntry) {
		if (addEntry.getKey().equals(key)) {
			count += addEntry.getCount();
			reportTime = Math.max(reportTime, addEntry.getReportTime());
		} else {
			throw new IllegalArgumentException("entry key doesn't match");
		}
	}

	public void writeReportEntry(PrintWriter out) {
		out.print(getReportTypeId());
		out.print(';');
		out.print(getReportVersion());
		out.print(';');
		out.print(reportTime);
		out.print(';');
		out.print(key.screenKey);
		out.print(';');
		out.print(key.eventType);
		out.print(';');
		out.print(count);
		out.print(';');
		out.print('\n');
	}

	@Override
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		// This is set before the checks, so a rejected row still leaves its version here.
		originVersion = version;
		if (reportTypeId == getReportTypeId()) {
			if (version <= getReportVersion()) {
				// Columns are read in the order writeReportEntry prints them: time, screen key,
				// event type, count.
				init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextLongColumn());
			} else {
				throw new IllegalArgumentException("report version is greater than parsing version instance");
			}
		} else {
			throw new IllegalArgumentException("report type id mismatch, expected 'e', got '" + reportTypeId + "'");
		}
	}

	@Override
	public int hashCode() {
		// Only the key is hashed; entries that are equal always share an equal key, so this stays
		// consistent with equals.
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this != o) {
			if (!(o instanceof EventReportEntry)) {
				result = false;
			} else {
				EventReportEntry other = (EventReportEntry) o;
				if (!Objects.equal(key, other.key) || reportTime != other.reportTime || count != other.count
						|| getReportTypeId() != other.getReportTypeId()
						|| getReportOriginVersion() != other.getReportOriginVersion()) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * The clone gets the same key object, not a copy, and originVersion is not passed, so the
	 * clone keeps the default of 1.
	 */
	public IEventReportEntry cloneEntry() {
		return new EventReportEntry(key, count, reportTime);
	}

}
