package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.NTPClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Facade for application-wide dependencies and application settings. 
 * 
 */
public interface IAppContext extends IDependenciesProvider {

	/**
	 * @return true if running in the main process
	 */
	boolean isMainProcess();

	/**
	 * Url for static media resources. 
	 */
	String staticMediaUrl();

	/**
	 * Absolute url for request like : 
	 * http://&lt;api-server&gt;:&lt;port&gt;/&lt;path&gt;
	 * 
	 * @param path
	 */
	String getServerUrl(String path);

	/**
	 * Absolute url for a content request like : 
	 * http://&lt;api-server&gt;:&lt;port&gt;/&lt;path&gt;
	 * 
	 * @param path
	 */
	String getContentUrl(String path);

	/**
	 * Absolute url for a creative request like : 
	 * 
	 * http://&lt;api-server&gt;:&lt;port&gt;/&lt;path&gt;
	 * @param path
	 */
	String getCreativeUrl(String path);

	/**
	 * Absolute url for a screen request like : 
	 * http://&lt;api-server&gt;:&lt;port&gt;/&lt;path&gt;
	 * 
	 * @param path
	 */
	String getScreenUrl(String path);

	/**
	 * Absolute url for a screen playlist request like : 
	 * http://&lt;api-server&gt;:&lt;port&gt;/&lt;path&gt;
	 * 
	 * @param path
	 */
	String getScreenPlaylistUrl(String path);

	/**
	 * Absolute url for a player configuration request like : 
	 * 
	 * http://&lt;api-server&gt;:&lt;port&gt;/&lt;path&gt;
	 * @param path
	 */
	String getPlayerConfUrl(String path);

	/**
	 * Absolute url of Queue server for polling update requests.
	 */
	String getQueueServerUrl();

	/**
	 * Absolute url for application services request.
	 * 
	 * http://&lt;api-server&gt;:&lt;port&gt;/&lt;path&gt;
	 * 
	 * @param path
	 */
	String getAppServerUrl(String path);

	/**
	 * Path for media report requests.
	 */
	String getMediaReportUrl();

	/**
	 * Path for monitor report requests.
	 */
	String getMonitorReportUrl();

	/**
	 * Path for bug report requests.
	 */
	String getBugReportUrl();

	/**
	 * Url for analytics requests.
	 */
	String getAnalyticsServerUrl();

	/**
	 * get internal directory for local app storage
	 */
	File getStorageDirectory();

	/**
	 * gets {@link File} for local app cache
	 */
	File getCacheDirectory();

	/**
	 * Gets available (not used) space in bytes of the device for the given
	 * directory
	 * 
	 * @param directory
	 */
	long getAvailableSpace(File directory);

	/**
	 * Use this method to operate with GUI from non-UI threads or receivers. You
	 * can pick a view to use one of the {@link View#post(Runnable)} methods
	 * instead.
	 * 
	 * @param runnable
	 *            - command to be performed in the UI thread;
	 */
	void runOnUIThread(Runnable runnable);

	/**
	 * 
	 * @return user agent - an identification string for web-based API requests
	 */
	String getUserAgentString();

	/**
	 * Requests for keeping screen of the device on.
	 * 
	 * @param keep
	 */
	void keepScreenOn(boolean keep);

	/**
	 * @return - current HDMI state
	 */
	HdmiState getHdmiState();

	/**
	 * Report unexpected error occurred during application run.
	 * 
	 * @param source
	 * @param errorTitle
	 * @param ex
	 */
	void reportUnexpectedError(IView source, String errorTitle, Throwable ex);

	/**
	 * Displays system message on top of specified view. 
	 * @param source
	 * @param message
	 * @param color the text colour
	 */
	void displaySystemMessage(IView source, String message, int color);

	/**
	 * init fetch and preview services
	 */
	void initScreenServices();

	
	/**
	 * stop fetch and preview services
	 */
	void destroyScreenServices();


	/**
	 * shutdown all services
	 */
	void shutdownAllServices();

	/**
	 * player info provider
	 */
	IPlayerInfo getPlayerInfo();

	/**
	 * manage console enable flag 
	 */
	boolean enableManageConsole(boolean defEnabled, boolean forceDef);
	
	/**
	 * restart keep alive flag 
	 */
	boolean enableRestartKeepAlive(boolean defEnabled, boolean forceDef);


	/**
	 * log recording enable flag
	 */
	boolean enableLogRecording(boolean defEnabled, boolean forceDef);

	/**
	 * @return used log strategy, not configurable
	 */
	ILogger getLogger();

	/**
	 * environment configuration
	 */
	IEnvConf getEnvConf();

	/**
	 * returns environment key used for creating client key. 
	 */
	int[] getEnvSeed();

	/**
	 * The unit is not part of this signature. The queue interval below carries milliseconds in its
	 * name; this one does not.
	 */
	int getScreenUpdateInterval();

	long getQueueUpdateIntervalMs();

	boolean isUpdateConnectivityEnabled();

	String getSafeMessage(String defValue);

	boolean isOfflineIfCacheAvailable();

	boolean isReportingEnabled();

	/**
	 * offline if available enforce flag, for tests. 
	 * 
	 * @param isForced
	 */
	void setOfflineIfCacheAvailable(boolean isForced);

	/**
	 * Clock accessors. isClockUpdated reports when this clock has been updated.
	 */
	NTPClock getClock();

	NTPClock.ClockInfo getClockInfo();

	long getClockTime();

	boolean isClockSyncMode();

	/**
	 * The timeouts below are documented as applied to each new connection. Reloaded preferences
	 * therefore reach only connections opened afterwards.
	 */
	void updatePreferences();

	/**
	 * returns actual readTimeout settings to be applied to each new connection. 
	 */
	int getReadTimeout();

	/**
	 * returns actual connectionTimeout settings to be applied to each new connection. 
	 */
	int getConnectionTimeout();

	/**
	 * Appends to the caller's builder, so several reports can be collected in one buffer.
	 */
	void printMemoryInfo(StringBuilder stringBuilder);

	/**
	 * isClockUpdated, changes to true when clock updated 
	 */
	boolean isClockUpdated();

	/**
	 * query resource data on well-known location
	 * @param path
	 * @throws IOException
	 */
	InputStream getResource(String path) throws IOException;

	/**
	 * copy resource data to specified location
	 * @param resourcePath
	 * @param destination
	 * @throws IOException
	 */
	void extractResource(String resourcePath, File destination) throws IOException;

	String getProcessLabel();

	/**
	 * @param propId
	 */
	String getConfBin(int propId);


	/**
	 * @param tag
	 * @param id
	 * @param icon
	 * @param title
	 * @param message
	 * @param warn
	 */
	void displayNotification(String tag, int id,
			int icon,
			String title,
			String message, boolean warn);
}
