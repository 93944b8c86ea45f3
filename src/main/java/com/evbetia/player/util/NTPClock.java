/*
 * Keeps a clock synchronised with an NTP server, refreshed by a single daemon thread. start runs
 * the first update at once, or after a random delay when spreadLoad is set. Each update lazily
 * opens the UDP client, fetches a time from several samples, swaps in a new ClockInfo snapshot and
 * then schedules itself again. Readers take the volatile clockInfo snapshot without locking. The
 * started flag and client creation are guarded by the instance lock, and shutdown stops the
 * executor and closes the client.
 */
package com.evbetia.player.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.ntp.ClockTime;
import com.evbetia.player.util.ntp.NTPUdpClient;
import com.evbetia.player.util.ntp.NtpClockTime;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;

public class NTPClock extends Loggable {

    static final FastDateFormat format = FastDateFormat.getInstance("HH:mm:ss:SSS");
    /**
     * Stays in place until the first successful update, so clockInfo is never null and isUpdated
     * reports false.
     */
    static final ClockInfo emptyClockInfo = new ClockInfo(ClockTime.EMPTY, false);

    NTPUdpClient client;
    InetAddress hostAddress;
    /**
     * Set to null after each successful update; otherwise it holds the most recent failure.
     */
    volatile Throwable lastError;
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder()
            .setNameFormat("ntp-clock")
            .setDaemon(true)
            .build());

    /**
     * Sample count and delay in milliseconds between samples, both passed to fetchTime on every
     * update.
     */
    final int updateIterations = 6;
    final int updateIterationDelayMs = 200;
    /**
     * Replaced as a whole rather than mutated, so a reader always sees a clock and trace flag that
     * belong together.
     */
    volatile ClockInfo clockInfo = emptyClockInfo;
    volatile boolean isStarted = false;
    final Runnable updateTask = new Runnable() {

        @Override
        public void run() {
            update();
        }
    };

    public final String host;
    public final int port;
    public final int updateInterval;
    final boolean isTrace;
    final boolean spreadLoad;

    public NTPClock(String serverURL, int updateInterval, boolean isTrace, boolean spreadLoad) throws URISyntaxException {
        this.updateInterval = updateInterval;
        this.isTrace = isTrace;
        this.spreadLoad = spreadLoad;

        // Adding the scheme lets URI split "host" or "host:port". getPort returns -1 when no port
        // is given, so "host" uses 123 while "host:5123" uses 5123.
        URI uri = new URI("ntp://" + serverURL);

        host = uri.getHost();
        port = uri.getPort() > 0 ? uri.getPort() : 123;
    }

    public synchronized void start() {
        if (!isStarted) {
            this.isStarted = true;
            if (!spreadLoad) {
                executor.execute(updateTask);
            } else {
                // A random first delay of 0 to 15000 ms keeps clocks started at the same moment
                // from querying the server together.
                executor.schedule(updateTask, (long) (15000.0d * Math.random()), TimeUnit.MILLISECONDS);
            }
        }
    }

    public synchronized void shutdown() {
        if (isStarted) {
            isStarted = false;
            executor.shutdown();
            if (client != null) {
                client.close();
                hostAddress = null;
            }
        }
    }

    private void update() {
        try {
            createClient();
            NtpClockTime clock = client.fetchTime(hostAddress, port, updateIterations, updateIterationDelayMs);
            // Sends an empty or uninitialised result down the same error path as a thrown
            // exception.
            if (clock == null || !clock.isInitialized()) {
                throw new Exception("no valid results have been received");
            }
            ClockTime oldClock = clockInfo.clock;
            clockInfo = new ClockInfo(clock, isTrace);
            lastError = null;
            logUpdateInfo(clock, oldClock);
        } catch (Throwable x) {
            lastError = x;
            // Failures that happen after shutdown has cleared the flag are not logged.
            if (isStarted()) {
                onError("[NTP update] failed to perform ntp update, last updated at ["
                        + (clockInfo.isInitialized() ? ClockTime.formatLogDate(clockInfo.clock) : "never") + "]", x);
            }
        }
        if (isStarted()) {
            long nextUpdateIn;
            // Once any update has succeeded, the old clock stays initialised even if later
            // attempts fail, so failures keep the regular schedule. Only a clock that has never
            // synced retries every 10 s.
            if (clockInfo.isInitialized()) {
                if (!spreadLoad) {
                    long now = clockInfo.getTime();
                    // Rounds now plus the interval down to a whole minute of epoch time; if that
                    // lands less than 30 s away, the next minute is used. For example, with now at
                    // 50000 ms into a minute and an interval of 60000, 110000 floors to 60000,
                    // which is only 10000 away, so the target becomes 120000 and the delay is
                    // 70000.
                    long nextTime = (now + updateInterval) / 60000 * 60000;
                    if (nextTime - now < 30000) {
                        nextTime = (now + updateInterval) / 60000 + 1;
                        nextTime = nextTime * 60000;
                    }
                    nextUpdateIn = nextTime - now;
                } else {
                    nextUpdateIn = updateInterval;
                }
            } else {
                nextUpdateIn = 10000;
            }
            executor.schedule(updateTask, nextUpdateIn, TimeUnit.MILLISECONDS);
        }
    }

    private void createClient() throws UnknownHostException, SocketException {
        // Double-checked creation: hostAddress is assigned last, so it is non-null only once the
        // client is open. The isStarted check inside the lock keeps a client from being opened
        // after shutdown.
        if (hostAddress == null) {
            synchronized (this) {
                if (hostAddress == null && isStarted) {
                    InetAddress address = InetAddress.getByName(host);
                    client = new NTPUdpClient(isTrace);
                    client.setDefaultTimeout(10 * 1000);
                    client.open();
                    hostAddress = address;
                }
            }
        }
    }

    /**
     * Logs the new time against the previous clock (delta), the local clock (skew) and the server
     * time. The previous clock and server parts show N/A when no value greater than zero is
     * available.
     */
    private void logUpdateInfo(NtpClockTime clockInfo, ClockTime oldClock) {
        long prevClockTime = oldClock != null && oldClock.isInitialized() ? oldClock.getTime() : 0;
        long clockTime = clockInfo.getTime();
        long srvTime = TimeProvider.serverCurrentTimeMillis();
        long localTime = System.currentTimeMillis();

        logInfo("clock update: new(" + ClockTime.formatLogDate(clockTime) + ", roundtrip " + clockInfo.getNtpDelay() + "), old("
                + (prevClockTime > 0 ? ClockTime.formatLogDate(prevClockTime) + ", delta " + (clockTime - prevClockTime) : "N/A")
                + "), local(" + ClockTime.formatLogDate(localTime) + ",skew " + (clockTime - localTime) + "), server("
                + (srvTime > 0 ? ClockTime.formatLogDate(srvTime) + ",skew " + (srvTime - clockTime) : "N/A") + ")");

        if (isTrace) {
            logInfo("clock trace " + clockInfo.getDebugInfo(oldClock));
        }
    }

    public synchronized boolean isStarted() {
        return isStarted;
    }

    public long getTime() {
        return clockInfo.getTime();
    }

    public ClockInfo getClockInfo() {
        return clockInfo;
    }

    public boolean isUpdated() {
        return clockInfo.isInitialized();
    }

    protected void onError(String msg, Throwable e) {
        logError(msg + (e != null ? (", " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())) : " (no exception)"));
    }

    public Throwable getLastError() {
        return lastError;
    }

    /**
     * Immutable snapshot of one synchronised clock plus a trace flag, which is fixed when the
     * snapshot is built.
     */
    public static class ClockInfo {

        public final ClockTime clock;
        final ILogger logger;
        public final boolean isTrace;

        public ClockInfo(ClockTime clock, boolean isTrace) {
            this.clock = clock;
            this.logger = AppContext.logger();
            // Tracing turns on if it was requested or if the logger traces either the "NTP" tag or
            // this class.
            this.isTrace = isTrace || logger.isTrace("NTP") || logger.isTrace(NTPClock.class);
        }

        public long getTime() {
            return clock.getTime();
        }

        public ClockTime getClock() {
            return clock;
        }

        public boolean isInitialized() {
            return clock.isInitialized();
        }

        public String getTracePrefix() {
            long clockTime = getTime();
            long localTime = System.currentTimeMillis();
            long serverTime = TimeProvider.serverCurrentTimeMillis();

            return "[NTP "
                    + "N(" + ClockTime.formatLogTime(clockTime) + ") "
                    + "L(" + ClockTime.formatLogTime(localTime) + ") "
                    + "S(" + (serverTime > 0 ? ClockTime.formatLogTime(serverTime) : " N/A") + ")] "
                    ;
        }

        /**
         * Unlike the fixed flag, this also checks the reporter's own trace setting on every call.
         */
        public boolean isClockTrace(Object reporter) {
            ILogger logger = AppContext.logger();
            return isTrace || logger.isTrace(reporter);
        }

        public void trace(Object reporter, String message) {
            if (isClockTrace(reporter)) {
                AppContext.logger().info(reporter, getTracePrefix() + message);
            }
        }

    }

}
