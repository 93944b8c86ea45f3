package com.evbetia.collector.data;

/**
 * This interface is used to represent player information.
 */
public interface IMonitorPlayerInfo extends IReportEntry, IMonitorPlayerUpdate {

	/**
	 * Platform details kept alongside the status fields inherited from IMonitorPlayerUpdate.
	 */
	String getOsVersion();

	String getOsName();

	String getPlayerType();

	String getPlayerBrand();

	String getPlayerVersion();

	String getDeviceName();

	boolean nonUpdateEquals(IMonitorPlayerInfo oldInfo);

}
