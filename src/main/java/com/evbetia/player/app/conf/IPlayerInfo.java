package com.evbetia.player.app.conf;

/**
 * Static facts about the player and the device it runs on.
 */
public interface IPlayerInfo {

	String getPlayerId();

	String getDefaultPlayerName();

	/**
	 * @return the name set by the user, or the default name
	 */
	String getPlayerName();

	void setPlayerName(String playerName);

	String getDeviceName();

	String getOsName();

	String getOsVersion();

	String getPlayerVersion();

	String getPlayerBrand();

	String getPlayerType();

	int getCpuCount();

	GLInfo getGlInfo();

	/**
	 * @return the local network addresses of the device
	 */
	String getAddressInfo();

	String getLicenseKey(String hash);

	String getSystemInfo();
}
