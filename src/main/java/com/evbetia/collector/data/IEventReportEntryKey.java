package com.evbetia.collector.data;

/**
 * Key of event report entries: events of one type on one screen are counted together.
 */
public interface IEventReportEntryKey {
}
