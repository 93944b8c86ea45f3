/*
 * Extends the update row with six platform text columns. Writing and parsing both run the update's
 * five columns first and then these six in the same order, and inherit the row framing from
 * MonitorPlayerUpdate. equals and hashCode add the six fields to the parent's, with null and ""
 * treated alike.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.util.RowTokenizer;

import java.io.PrintWriter;

/**
 * Monitor row 'i': the update columns followed by the platform details, which change rarely (see
 * nonUpdateEquals).
 */
public class MonitorPlayerInfo extends MonitorPlayerUpdate implements IMonitorPlayerInfo {

	public static final char REPORT_TYPE_ID_INFO = 'i';

	String deviceName;
	String osName;
	String osVersion;
	String playerVersion;
	String playerBrand;
	String playerType;

	public MonitorPlayerInfo() {
	}

	public MonitorPlayerInfo(String playerId, String playerName, String screenKey, String deviceName, String osName, String osVersion,
			String playerVersion, String playerBrand, String playerType, String internalAddress, String playerState) {
		super(playerId, playerName, screenKey, internalAddress, playerState);
		this.deviceName = deviceName;
		this.osName = osName;
		this.osVersion = osVersion;
		this.playerVersion = playerVersion;
		this.playerBrand = playerBrand;
		this.playerType = playerType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getPlayerVersion() {
		return playerVersion;
	}

	public String getPlayerBrand() {
		return playerBrand;
	}

	public String getPlayerType() {
		return playerType;
	}

	@Override
	public char getReportTypeId() {
		// Because of this override, the inherited writeReportEntry starts rows with 'i', and
		// parseReportEntry accepts only 'i' rows.
		return REPORT_TYPE_ID_INFO;
	}

	@Override
	protected void writeColumns(PrintWriter out) {
		// The parent goes first here and in parseColumns, so a row reads "i;1;" then the five
		// update columns, then deviceName through playerType. Writing and parsing must keep the
		// same order, or values land in the wrong fields.
		super.writeColumns(out);
		writeColumn(out, deviceName);
		writeColumn(out, osName);
		writeColumn(out, osVersion);
		writeColumn(out, playerVersion);
		writeColumn(out, playerBrand);
		writeColumn(out, playerType);
	}

	@Override
	protected void parseColumns(RowTokenizer tokenizer) {
		super.parseColumns(tokenizer);
		deviceName = readColumn(tokenizer);
		osName = readColumn(tokenizer);
		osVersion = readColumn(tokenizer);
		playerVersion = readColumn(tokenizer);
		playerBrand = readColumn(tokenizer);
		playerType = readColumn(tokenizer);
	}

	/**
	 * Compares only the fields that an update does not carry, so a true result means an update is
	 * enough to tell the monitor about the change.
	 */
	public boolean nonUpdateEquals(IMonitorPlayerInfo oldInfo) {
		// same() maps null to "", so a field that is null on one side and empty on the other still
		// counts as unchanged.
		return same(deviceName, oldInfo.getDeviceName()) && same(osName, oldInfo.getOsName()) && same(osVersion, oldInfo.getOsVersion())
				&& same(playerVersion, oldInfo.getPlayerVersion()) && same(playerBrand, oldInfo.getPlayerBrand())
				&& same(playerType, oldInfo.getPlayerType());
	}

	@Override
	public boolean equals(Object o) {
		// super.equals returns false for null or a different class before this cast runs, so the
		// cast cannot fail. An 'i' entry never equals a plain 'u' entry.
		return super.equals(o) && nonUpdateEquals((MonitorPlayerInfo) o);
	}

	@Override
	public int hashCode() {
		// Both parts normalise null to "" as equals does, so equal entries get equal hashes.
		return 31 * super.hashCode() + hash(deviceName, osName, osVersion, playerVersion, playerBrand, playerType);
	}

	@Override
	public String toString() {
		return super.toString() + "{deviceName=" + deviceName + ";osName=" + osName + ";osVersion=" + osVersion + ";playerVersion="
				+ playerVersion + ";playerBrand=" + playerBrand + ";playerType=" + playerType + "}";
	}
}
