/*
 * Identifies a media entry by screen, main playlist, playlist, creative, media key, widget name,
 * width, height and flags. init normalises missing values ("-" for the playlist and media key, ""
 * for the widget name and flags) and keeps an XOR hash of all fields. Equality needs the exact
 * class and every field to match, with the cached hash compared first as a quick reject.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MediaReportEntryKey implements IMediaReportEntryKey, Cloneable, Serializable {

	protected static final long serialVersionUID = 3;
	/**
	 * Hashes of the placeholder values that init stores, used so a normalised field adds the same
	 * hash as the stored text.
	 */
	static int MINUS_HASH = "-".hashCode();
	static int EMPTY_HASH = "".hashCode();
	String creativeKey;
	String flags;
	int hashCode;
	int height;
	String mainPlaylistKey;
	String mediaKey;
	String playlistKey;
	String screenKey;
	String widgetName;
	int width;

	public MediaReportEntryKey(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey,
			String widgetName, int width, int height, String flags) {
		init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
	}

	/**
	 * For a String this is its own hashCode; the loop repeats the same 31-multiplier polynomial
	 * character by character.
	 */
	public static int hashCode(String cSeq) {
		int h;
		if (cSeq instanceof String) {
			h = cSeq.hashCode();
		} else {
			h = 0;
			for (int i = 0; i < cSeq.length(); i++) {
				h = h * 31 + cSeq.charAt(i);
			}
		}
		return h;
	}

	public String getScreenKey() {
		return screenKey;
	}

	public String getMainPlaylistKey() {
		return mainPlaylistKey;
	}

	public String getPlaylistKey() {
		return playlistKey;
	}

	public String getCreativeKey() {
		return creativeKey;
	}

	public String getMediaKey() {
		return mediaKey;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getWidgetName() {
		return widgetName;
	}

	public String getFlags() {
		return flags;
	}

	public void init(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName,
			int width, int height, String flags) {
		this.screenKey = screenKey;
		this.mainPlaylistKey = mainPlaylistKey;
		this.creativeKey = creativeKey;
		this.width = width;
		this.height = height;
		// XOR makes the hash independent of field order, and equal parts cancel: width 100 and
		// height 100 add 100 ^ 100 = 0.
		hashCode = hashCode(screenKey) ^ hashCode(mainPlaylistKey) ^ hashCode(creativeKey) ^ width ^ height;
		// A playlist equal to the main playlist is stored as "-". For example main "A" with
		// playlist "A" and main "A" with playlist null give the same key.
		if (StringUtils.equals(mainPlaylistKey, playlistKey) || playlistKey == null) {
			this.playlistKey = "-";
			hashCode ^= MINUS_HASH;
		} else {
			this.playlistKey = playlistKey;
			hashCode ^= hashCode(this.playlistKey);
		}
		if (mediaKey != null) {
			this.mediaKey = mediaKey;
			hashCode ^= hashCode(this.mediaKey);
		} else {
			this.mediaKey = "-";
			hashCode ^= MINUS_HASH;
		}
		if (widgetName != null) {
			this.widgetName = widgetName;
			hashCode ^= hashCode(this.widgetName);
		} else {
			this.widgetName = "";
			hashCode ^= EMPTY_HASH;
		}
		if (flags != null) {
			this.flags = flags;
			hashCode ^= hashCode(this.flags);
		} else {
			this.flags = "";
			hashCode ^= EMPTY_HASH;
		}
	}

	protected boolean superEquals(IMediaReportEntryKey om) {
		// The hash check is the cheapest test and rejects most differing keys; since the
		// normalised values are stored, the string comparisons see "-" or "" rather than null.
		return om.hashCode() == hashCode() && width == om.getWidth() && height == om.getHeight()
				&& StringUtil.equal(screenKey, om.getScreenKey()) && StringUtil.equal(mainPlaylistKey, om.getMainPlaylistKey())
				&& StringUtil.equal(playlistKey, om.getPlaylistKey()) && StringUtil.equal(creativeKey, om.getCreativeKey())
				&& StringUtil.equal(mediaKey, om.getMediaKey()) && StringUtil.equal(widgetName, om.getWidgetName())
				&& StringUtil.equal(flags, om.getFlags());
	}

	public boolean equals(Object o) {
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		} else {
			return o == this ? true : superEquals((MediaReportEntryKey) o);
		}
	}

	public int hashCode() {
		return hashCode;
	}

	public IMediaReportEntryKey cloneKey() {
		try {
			// A shallow copy is enough, since every field is a String or int.
			return (IMediaReportEntryKey) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		w.write("screenKey=" + screenKey);
		w.write(";");
		w.write("mainPlaylistKey=" + mainPlaylistKey);
		w.write(";");
		w.write("playlistKey=" + playlistKey);
		w.write(";");
		w.write("creativeKey=" + creativeKey);
		w.write(";");
		w.write("mediaKey=" + mediaKey);
		w.write(";");
		w.write("width=" + width);
		w.write(";");
		w.write("height=" + height);
		w.write(";");
		w.write("flags=" + flags);
		w.write(";");
		w.write("hashCode=" + hashCode);
		w.write("}");
		return w.toString().replace('\n', ' ');
	}
}
