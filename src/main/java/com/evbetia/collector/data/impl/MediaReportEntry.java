/*
 * Holds playback totals (duration, play count, click count) for one media item in one playlist
 * context on a screen, keyed by a MediaReportEntryKey. Entries are filled from version 1, 2 or 3
 * rows by parseReportEntry and always written back as version 3 rows by writeReportEntry, so older
 * files are upgraded on rewrite. add merges totals of entries with equal keys. The init methods
 * rewrite an existing key in place, which is why unshareKey exists for entries that must keep
 * their key after this one is refilled.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class MediaReportEntry implements Serializable, IMediaReportEntry, Cloneable {

	public static final char REPORT_TYPE_ID_MEDIA = 'm';
	public static final long serialVersionUID = 3;

	/**
	 * Version of the row this entry was parsed from; it defaults to 3 and takes part in equals.
	 */
	long originVersion = 3;

	MediaReportEntryKey key;
	long playDuration;
	long playCount;
	long clickCount;
	long reportTime;

	public MediaReportEntry() {
	}

	protected MediaReportEntry(MediaReportEntryKey key, long playDuration, long playCount, long clickCount, long reportTime) {
		this.key = key;
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.clickCount = clickCount;
		this.reportTime = reportTime;
	}

	public MediaReportEntry(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String flags,
			long playDuration, long playCount) {
		// The short form has no media key, widget name, size or click data, so the key gets nulls
		// and zeros, which its init turns into "-" for the media key and "" for the widget name.
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, null, 0, 0, flags), playDuration, playCount, 0,
				reportTime);
		originVersion = getReportVersion();
	}

	public MediaReportEntry(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey,
			String widgetName, int width, int height, String flags, long playDuration, long playCount, long clickCount) {
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags),
				playDuration, playCount, clickCount, reportTime);
		originVersion = getReportVersion();
	}

	protected void init(long reportTime, MediaReportEntryKey key, long playDuration, long playCount, long clickCount) {
		this.key = key;
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.clickCount = clickCount;
		this.reportTime = reportTime;
	}

	/**
	 * As in the constructors, the short form leaves clickCount at 0 and passes null media key and
	 * widget name to the key.
	 */
	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String flags,
			long playDuration, long playCount) {
		// An existing key is reused through key.init, so anyone holding the same key object sees
		// it change.
		if (key == null) {
			key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, null, 0, 0, flags);
		} else {
			key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, null, 0, 0, flags);
		}
		init(reportTime, key, playDuration, playCount, 0);
	}

	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey,
			String widgetName, int width, int height, String flags, long playDuration, long playCount, long clickCount) {
		if (key == null) {
			key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
		} else {
			key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
		}
		init(reportTime, key, playDuration, playCount, clickCount);
	}

	public IMediaReportEntryKey getKey() {
		return key;
	}

	public void unshareKey() {
		// The cloned key is a shallow copy, which is enough here because its fields are Strings
		// and ints.
		key = key != null ? (MediaReportEntryKey) key.cloneKey() : null;
	}

	public void add(IMediaReportEntry addEntry) {
		// Example: plays 2, clicks 1, duration 3000 at time 100 plus plays 1, clicks 0, duration
		// 500 at time 200 gives plays 3, clicks 1, duration 3500 at time 200.
		if (addEntry.getKey().equals(this.getKey())) {
			this.playCount += addEntry.getPlayCount();
			this.clickCount += addEntry.getClickCount();
			this.playDuration += addEntry.getPlayDuration();
			if (reportTime < addEntry.getReportTime()) {
				reportTime = addEntry.getReportTime();
			}
		} else {
			throw new RuntimeException("etnry key does not match");
		}
	}

	public long getReportVersion() {
		return 3;
	}

	public long getReportOriginVersion() {
		return originVersion;
	}

	public char getReportTypeId() {
		return REPORT_TYPE_ID_MEDIA;
	}

	public int hashCode() {
		// Hashes only the key; getKey must be non-null, so an entry built with the no-argument
		// constructor and never initialised throws here.
		return getKey().hashCode();
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public long getPlayCount() {
		return playCount;
	}

	public long getClickCount() {
		return clickCount;
	}

	public long getReportTime() {
		return reportTime;
	}

	/**
	 * Prints every key field raw, so a value containing ';' would add columns; null fields print
	 * as the text null.
	 */
	public void writeReportEntry(PrintWriter out) {
		out.print(getReportTypeId());
		out.print(';');
		out.print(getReportVersion());
		out.print(';');
		out.print(reportTime);
		out.print(';');
		out.print(key.screenKey);
		out.print(';');
		out.print(key.mainPlaylistKey);
		out.print(';');
		out.print(key.playlistKey);
		out.print(';');
		out.print(key.creativeKey);
		out.print(';');
		out.print(key.mediaKey);
		out.print(';');
		out.print(key.widgetName);
		out.print(';');
		out.print(key.width);
		out.print(';');
		out.print(key.height);
		out.print(';');
		out.print(key.flags);
		out.print(';');
		out.print(playDuration);
		out.print(';');
		out.print(playCount);
		out.print(';');
		out.print(clickCount);
		out.print(';');
		out.print('\n');
	}

	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		// The version is recorded before validation, so even a rejected row leaves it set.
		this.originVersion = version;
		if (reportTypeId != getReportTypeId()) {
			throw new IOException("report type id mismatch, expected 'm' got '" + reportTypeId + "'");
		}
		if (version > getReportVersion()) {
			throw new IOException("report version can not be greater than parsing instance version");
		}
		// Version 1 columns: time, screen, main playlist, playlist, creative, media key, width,
		// height, duration, play count. The widget name and flags become null and the click count
		// 0.
		if (version < 2) { // old report format without widget name, flags and click data
			init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), null, tokenizer.nextIntColumn(), tokenizer.nextIntColumn(),
					null, tokenizer.nextLongColumn(), tokenizer.nextIntColumn(), 0);
		} else if (version < 3) { // old report format without flags
			// Version 2 adds the widget name after the media key and a click count at the end, but
			// still has no flags column.
			init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextIntColumn(),
					tokenizer.nextIntColumn(), null, tokenizer.nextLongColumn(), tokenizer.nextIntColumn(), tokenizer.nextIntColumn());
		} else {
			// Version 3 matches writeReportEntry exactly, with flags between height and duration.
			init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextIntColumn(),
					tokenizer.nextIntColumn(), tokenizer.nextStringColumn(), tokenizer.nextLongColumn(), tokenizer.nextIntColumn(),
					tokenizer.nextIntColumn());
		}
	}

	protected boolean superEquals(IMediaReportEntry om) {
		return this.key.equals(om.getKey()) && this.reportTime == om.getReportTime() && this.playCount == om.getPlayCount()
				&& this.clickCount == om.getClickCount()
				&& this.playDuration == om.getPlayDuration() && this.originVersion == om.getReportOriginVersion()
				&& getReportTypeId() == om.getReportTypeId();
	}

	public boolean equals(Object o) {
		// Requires the exact same runtime class, so a TestMediaReportEntry is never equal to a
		// plain MediaReportEntry with identical data.
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		} else {
			return o == this ? true : superEquals((MediaReportEntry) o);
		}
	}

	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		// The PrintWriter writes straight into the StringWriter, so the row is present without a
		// flush; its trailing newline is turned into a space below.
		writeReportEntry(new PrintWriter(w));
		w.write("}");
		return w.toString().replace('\n', ' ');
	}

	public IMediaReportEntry cloneEntry() {
		try {
			// Object.clone copies fields shallowly, so the clone shares this key; after a later
			// init on either entry rewrites the key in place, both see it unless unshareKey is
			// called on the clone.
			return (IMediaReportEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Media report entry stamped with the current time.
	 */
	public static class TestMediaReportEntry extends MediaReportEntry {

		private static final long serialVersionUID = 2;

		public TestMediaReportEntry() {
		}

		protected TestMediaReportEntry(MediaReportEntryKey key, long playDuration, long playCount, long clickCount, long reportTime) {
			super(key, playDuration, playCount, clickCount, reportTime);
		}

		/**
		 * These constructors pass System.currentTimeMillis as the report time, so two entries
		 * built at different moments differ in equals even with the same data.
		 */
		public TestMediaReportEntry(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String flags,
				long playDuration, long playCount) {
			super(System.currentTimeMillis(), screenKey, mainPlaylistKey, playlistKey, creativeKey, flags, playDuration, playCount);
		}

		public TestMediaReportEntry(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey,
				String widgetName, int width, int height, String flags, long playDuration, long playCount, long clickCount) {
			super(System.currentTimeMillis(), screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags,
					playDuration, playCount, clickCount);
		}
	}

}
