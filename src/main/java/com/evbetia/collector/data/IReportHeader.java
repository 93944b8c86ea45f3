package com.evbetia.collector.data;

/**
 * The row that starts every report upload: when it was made and by which reporter.
 */
public interface IReportHeader extends IReportEntry {
}
