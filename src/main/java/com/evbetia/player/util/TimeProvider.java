/*
 * Keeps a clock anchored to the server. Once a server timestamp is recorded, it is paired with the
 * platform's monotonic elapsed time, so server time can be extrapolated without relying on the
 * device wall clock. The static accessors all go through the shared DEFAULT_TIME_PROVIDER
 * instance. checkServerTime gets the server time from the Date header of a HEAD request, and
 * waitForServerTime repeats that until it succeeds, times out or is interrupted. getCurrentTime
 * returns the device clock after validateCurrentTime has checked it against the stored server
 * anchor.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.Platform;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class TimeProvider {
	public static final long THIRTY_DAYS_MILLIS = 1000L * 3600 * 24 * 30;
	
	public static TimeProvider DEFAULT_TIME_PROVIDER = new TimeProvider();
	
	/**
	 * Server timestamp of the last sync. A value of 0 means there has been no sync, and then both
	 * extrapolation and correction are off.
	 */
	private long serverUpdatedTime = 0L;
	/**
	 * Platform elapsed time at that sync. The elapsed time since then is added to
	 * serverUpdatedTime to extrapolate server time.
	 */
	private long serverTimeDeviceElapsed = 0L;
	
	/**
	 * Makes the offline warning in checkServerTime log only once per instance; nothing in this
	 * class sets it back to false.
	 */
	volatile boolean checkErrorReported = false;
	
	public TimeProvider() {
		
	}
	
	public synchronized long getCurrentTime() {
		long currentTime = System.currentTimeMillis();
		currentTime = validateCurrentTime(currentTime);
		return currentTime;
	}

	public synchronized long getCurrentServerTime() {
		// Example: a sync at 1,000,000 taken at elapsed 400, read again at elapsed 1,400, gives
		// 1,001,000.
		return serverUpdatedTime > 0 ? (serverUpdatedTime + elapsedRealtime() - serverTimeDeviceElapsed) : 0; 
	}
	
	public long getActiveTime() {
		return Platform.INSTANCE.getActiveTime();
	}

	public static long elapsedRealtime() {
		return Platform.INSTANCE.elapsedRealtime();
	}

	public static long getUptime() {
		return Platform.INSTANCE.elapsedRealtime();
	}

	public static long currentTimeMillis() {
		return getProvider().getCurrentTime();
	}

	public static long serverCurrentTimeMillis() {
		return getProvider().getCurrentServerTime();
	}
	
	public static TimeProvider getProvider() {
		return DEFAULT_TIME_PROVIDER;
	}
	
	// falls back to the server-based time when the device clock deviates too far from it
	protected long validateCurrentTime(long currentTime) {
		// Example: serverUpdatedTime is 1,000,000, 5,000 ms have elapsed since the sync, and the
		// device clock reads 970,000. The delta is -30,000, which is below -20 s, so 1,005,000 is
		// returned.
		if (serverUpdatedTime > 0) {
			long serverSkewUpdateDelta = (currentTime -  serverUpdatedTime); 
			if (serverSkewUpdateDelta < -20000 || serverSkewUpdateDelta > THIRTY_DAYS_MILLIS) {
				long serverElapsedDelta = elapsedRealtime() - serverTimeDeviceElapsed;
				long currentServerTime = serverUpdatedTime + serverElapsedDelta;
				if (serverSkewUpdateDelta < -20000) {
					currentTime = currentServerTime;
				} else if (serverSkewUpdateDelta > THIRTY_DAYS_MILLIS) {
					// When the device is more than 30 days past the sync point, the anchor is
					// always moved forward. The device time is replaced only if it is also more
					// than 60 days past the extrapolated server time.
					if ((currentTime - currentServerTime) > THIRTY_DAYS_MILLIS*2) {
						currentTime = currentServerTime;
					}
					// Moving the anchor to the current extrapolated time means a long session
					// whose device clock agrees with the server stops landing in this branch.
					long elapsed = elapsedRealtime();
					serverUpdatedTime += elapsed - serverTimeDeviceElapsed;
					serverTimeDeviceElapsed = elapsed;
				}
			}
		}
		return currentTime;
	}
	
	public void setServerTime(long serverTime) {
		setServerTime(serverTime, System.currentTimeMillis());
	}
	
	synchronized void setServerTime(long serverTime, long deviceTime) {
		// Non-positive values are ignored, so a missing date never clears an existing anchor.
		if (serverTime > 0) {
			serverUpdatedTime = serverTime;
			serverTimeDeviceElapsed = elapsedRealtime();
			AppContext.logger().info(this, "online, server time was updated, clock skew="+(serverTime - System.currentTimeMillis()));
		}
	}
	
	public synchronized boolean hasServerTime() {
		return serverUpdatedTime != 0;
	}

	public boolean checkServerTime(IAppContext context) {
		boolean result = true;
		// The server is only queried when no anchor exists. With an anchor already set, the method
		// returns true without any network access.
		if (getServerUpdatedTime() == 0) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(context.getServerUrl("")).openConnection();
				conn.setRequestMethod("HEAD");
				conn.connect();
				// getDate returns 0 when the response has no Date header, and that case is treated
				// as a failure.
				if (conn.getDate() == 0) {
					throw new Exception("no date returned");
				}
				synchronized (this) {
					// The check is repeated under the lock so that an anchor already set by a
					// concurrent caller is not overwritten.
					if (serverUpdatedTime == 0) {
						setServerTime(conn.getDate());
					}
				}
				context.getLogger().info(this, "online, server time was updated");
			} catch (Throwable ex) {
				if (!checkErrorReported) {
					context.getLogger().warn(this, "can't get server time, application is offline "+ex);
					checkErrorReported = true;
				}
				result = false;
			} 
		} 
		return result;
	}

	public boolean waitForServerTime(IAppContext appContext, long timeout, Callable<Boolean> checkInterrupt) {
		long startServerTimeCheck = System.nanoTime();
		long lastServerTimeCheck = System.nanoTime();
		boolean result = false;
		// timeout is given in milliseconds and converted to nanoseconds to compare with
		// System.nanoTime.
		long timeoutNanos = timeout*1000*1000L;
		checkServerTime(appContext);
		while (getServerUpdatedTime() == 0) {
			if (System.nanoTime() - startServerTimeCheck > timeoutNanos) {
				return false;
			} else {
				try {
					Thread.sleep(500);
					// Each round sleeps 500 ms, but the HEAD request is only repeated once 20 s
					// have passed since the previous one.
					if (getServerUpdatedTime() == 0 && System.nanoTime() - lastServerTimeCheck > 20000000000L) {
						checkServerTime(appContext);
						lastServerTimeCheck = System.nanoTime();
					}
				} catch (Exception e) {
					return false;
				}
				try {
					// If checkInterrupt returns true, waiting stops with false. An exception from
					// it is rethrown as an unchecked exception.
					if (checkInterrupt.call()) {
						return false;
					}
				} catch (Exception e) {
					throw new RuntimeException("unexpected check exception", e);
				}
			}
		}
		
		result = getServerUpdatedTime() != 0;
		return result;
	}
	
	public synchronized long getServerUpdatedTime() {
		return serverUpdatedTime;
	}
	
}
