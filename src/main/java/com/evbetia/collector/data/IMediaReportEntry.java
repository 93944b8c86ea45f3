package com.evbetia.collector.data;

import java.io.PrintWriter;

/**
 * This interface is used by the monitor service to work with the report entry
 * data describing media widget playback.
 * 
 */
public interface IMediaReportEntry extends IAggregatableReportEntry<IMediaReportEntry> {

	/**
	 * Reports total time of widget playback.
	 */
	long getPlayDuration();

	/**
	 * Reports number of widget playback occurred.
	 */
	long getPlayCount();

	/**
	 * Reports number of widget clicks occurred.
	 */
	long getClickCount();

	/**
	 * Used by the parser to initialize media report entry data.
	 */
	void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String flags,
			long playDuration, long playCount);

	/**
	 * Used by the parser to initialize media report entry data.
	 */
	void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey,
			String widgetName, int width, int height, String flags, long playDuration, long playCount, long clickCount);

	/**
	 * Adds play duration, play count and click count to the entry with the same
	 * key.
	 */
	void add(IMediaReportEntry addEntry);

	/**
	 * Gets entry's key.
	 */
	IMediaReportEntryKey getKey();

	/**
	 * Replaces the entry's key with its own copy, so it is no longer shared.
	 */
	void unshareKey();

	/**
	 * Writes entry in the simple csv file format, terminated by a newline
	 * character.
	 */
	void writeReportEntry(PrintWriter out);

	/**
	 * Reports the time of the entry.
	 */
	long getReportTime();

	/**
	 * Implementations must keep equals consistent with hashCode, because entries with equal keys
	 * are merged with add.
	 */
	public int hashCode();

	public boolean equals(Object o);

	/**
	 * Returns a copy of this entry. The copy may still share its key object with this entry; call
	 * unshareKey on the copy before this entry is initialised again.
	 */
	IMediaReportEntry cloneEntry();

}
