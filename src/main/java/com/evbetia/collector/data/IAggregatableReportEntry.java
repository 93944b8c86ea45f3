package com.evbetia.collector.data;

/**
 * A report entry that can be merged with other entries of the same key before it is written.
 *
 * @param <T> the entry type this entry can be merged with
 */
public interface IAggregatableReportEntry<T> extends IReportEntry {

	/**
	 * The key that entries are merged by. It implements equals and hashCode.
	 */
	Object getKey();

	/**
	 * Merges the given entry, which must have an equal key, into this entry.
	 */
	void add(T addEntry);

}
