package com.evbetia.collector.data;

/**
 * This interface is implemented by the objects representing essential player
 * status information required for monitoring.
 */
public interface IMonitorPlayerUpdate extends IReportEntry {

	/**
	 * Interface constants are implicitly public static final, so every implementing class inherits
	 * these values.
	 */
	static final String MONITOR_REQUEST_INFO = "monitor.info.request";
	static final String PLAYER_STATUS_STOPPED = "stopped";
	static final String PLAYER_STATUS_STARTED = "started";
	static final String PLAYER_STATUS_ERROR = "error";

	/**
	 * Retrieves player unique id, that might be used by the monitor service to
	 * distinguish players.
	 */
	public String getPlayerId();

	/**
	 * Retrieves human readable player name.
	 */

	public String getPlayerName();

	/**
	 * Retrieves the player platform specific address.
	 */
	public String getInternalAddress();

	/**
	 * Retrieves the key of the currently running screen.
	 */

	public String getScreenKey();

	/**
	 * Retrieves current player state.
	 */
	public String getPlayerState();

}
