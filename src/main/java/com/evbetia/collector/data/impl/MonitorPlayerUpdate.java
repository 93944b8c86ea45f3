/*
 * Frames and parses one monitor row. writeReportEntry prints the type id and version, then
 * delegates to writeColumns. parseReportEntry checks the type id and version, then delegates to
 * parseColumns. A subclass adds columns by overriding those two methods and reusing the
 * package-level static helpers, so the framing and the encoding rules stay in one place.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.util.RowTokenizer;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Monitor row 'u' with the player fields that change while it runs. Text columns are URL-encoded
 * (UTF-8), because names and the status JSON may hold ';' or newlines; null is written as an empty
 * column and read back as null, so null and "" count as equal.
 */
public class MonitorPlayerUpdate implements IMonitorPlayerUpdate {

	public static final char REPORT_TYPE_ID_UPDATE = 'u';

	/**
	 * Starts at 1 for entries built in code. For parsed entries, parseReportEntry replaces it with
	 * the row's version.
	 */
	long originVersion = 1;

	String playerId;
	String playerName;
	String screenKey;
	String internalAddress;
	String playerState;

	public MonitorPlayerUpdate() {
	}

	public MonitorPlayerUpdate(String playerId, String playerName, String screenKey, String internalAddress, String playerState) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.screenKey = screenKey;
		this.internalAddress = internalAddress;
		this.playerState = playerState;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public String getScreenKey() {
		return screenKey;
	}

	public String getInternalAddress() {
		return internalAddress;
	}

	public String getPlayerState() {
		return playerState;
	}

	public char getReportTypeId() {
		return REPORT_TYPE_ID_UPDATE;
	}

	public long getReportVersion() {
		return 1;
	}

	public long getReportOriginVersion() {
		return originVersion;
	}

	public void writeReportEntry(PrintWriter out) {
		out.print(getReportTypeId());
		out.print(';');
		out.print(getReportVersion());
		out.print(';');
		// Each column writer adds its own trailing ';', so a row ends in ";\n". Example: playerId
		// "a b" with the other fields null gives "u;1;a+b;;;;;\n".
		writeColumns(out);
		out.print('\n');
	}

	protected void writeColumns(PrintWriter out) {
		writeColumn(out, playerId);
		writeColumn(out, playerName);
		writeColumn(out, screenKey);
		writeColumn(out, internalAddress);
		writeColumn(out, playerState);
	}

	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		// This is recorded before the checks, so a rejected row still leaves its version here.
		this.originVersion = version;
		if (reportTypeId != getReportTypeId()) {
			throw new IOException("report type id mismatch, expected '" + getReportTypeId() + "' got '" + reportTypeId + "'");
		}
		// Rows written by a newer format are refused. Older versions are accepted and read with
		// the current columns.
		if (version > getReportVersion()) {
			throw new IOException("report version can not be greater than parsing instance version");
		}
		parseColumns(tokenizer);
	}

	protected void parseColumns(RowTokenizer tokenizer) {
		playerId = readColumn(tokenizer);
		playerName = readColumn(tokenizer);
		screenKey = readColumn(tokenizer);
		internalAddress = readColumn(tokenizer);
		playerState = readColumn(tokenizer);
	}

	static void writeColumn(PrintWriter out, String value) {
		if (value != null) {
			try {
				// URLEncoder turns ';' into %3B and a newline into %0A, so a value can never split
				// a column or a row. An empty string writes nothing, the same as null.
				out.print(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		out.print(';');
	}

	static String readColumn(RowTokenizer tokenizer) {
		String value = tokenizer.nextStringColumn();
		// An empty column becomes null whether it was written from null or from "".
		if (value.isEmpty()) {
			return null;
		}
		try {
			// This reverses writeColumn: '+' becomes a space again and %3B becomes ';'.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean same(String s1, String s2) {
		return StringUtils.defaultString(s1).equals(StringUtils.defaultString(s2));
	}

	static int hash(String... values) {
		// Each null is replaced by "" before hashing, so the hash agrees with same(), where null
		// and "" are equal.
		String[] normalized = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			normalized[i] = StringUtils.defaultString(values[i]);
		}
		return Arrays.hashCode(normalized);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Comparing exact classes rather than using instanceof keeps equals symmetric between this
		// class and MonitorPlayerInfo.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		MonitorPlayerUpdate other = (MonitorPlayerUpdate) o;
		return same(playerId, other.playerId) && same(playerName, other.playerName) && same(screenKey, other.screenKey)
				&& same(internalAddress, other.internalAddress) && same(playerState, other.playerState);
	}

	@Override
	public int hashCode() {
		return hash(playerId, playerName, screenKey, internalAddress, playerState);
	}

	@Override
	public String toString() {
		return getClass().getName() + "{playerId=" + playerId + ";playerName=" + playerName + ";screenKey=" + screenKey
				+ ";internalAddress=" + internalAddress + ";playerState=" + playerState + "}";
	}
}
