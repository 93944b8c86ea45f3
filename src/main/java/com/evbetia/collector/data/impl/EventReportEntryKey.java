/*
 * Identifies an event entry by screen key and event type and caches their combined hash at each
 * init. Because init can run again on a live key, the hash is recomputed with the fields. That
 * keeps it usable in hash maps only while nobody re-inits it.
 */
package com.evbetia.collector.data.impl;

import com.google.common.base.Objects;
import com.evbetia.collector.data.IEventReportEntryKey;

import java.io.StringWriter;

public class EventReportEntryKey implements IEventReportEntryKey {

	protected static final long serialVersionUID = 1;
	String eventType;
	String screenKey;
	private int hashCode;

	public EventReportEntryKey(String screenKey, String eventType) {
		this.init(screenKey, eventType);
	}

	public String getEventType() {
		return eventType;
	}

	public String getScreenKey() {
		return screenKey;
	}

	/**
	 * This is final because the constructor calls it, so a subclass cannot change how the fields
	 * and hash are set during construction.
	 */
	public final void init(String screenKey, String eventType) {
		this.screenKey = screenKey;
		this.eventType = eventType;
		hashCode = Objects.hashCode(screenKey, eventType);
	}

	public IEventReportEntryKey cloneKey() {
		return new EventReportEntryKey(screenKey, eventType);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this != o) {
			if (!(o instanceof EventReportEntryKey)) {
				result = false;
			} else {
				EventReportEntryKey other = ((EventReportEntryKey) o);
				// Comparing the cached hashes first rejects most unequal keys before any string is
				// compared.
				if (hashCode != other.hashCode || !Objects.equal(screenKey, other.screenKey) || !Objects.equal(eventType, other.eventType)) {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		w.write("screenKey=" + screenKey);
		w.write(";");
		w.write("eventType=" + eventType);
		w.write(";");
		w.write("hashCode=" + hashCode);
		w.write("}");
		return w.toString().replace('\n', ' ');
	}
}
