/*
 * Defines a clock that reports a server-referenced time in milliseconds since 1970, together with
 * status flags, comments and debug text. It also holds shared UTC formatters for log output. EMPTY
 * and EmptyClockInfo stand in when no time has been obtained. They report time 0, no
 * initialization and an error.
 */
package com.evbetia.player.util.ntp;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public abstract class ClockTime {

    public static final FastDateFormat LOG_TIME_FORMATTER = FastDateFormat.getInstance("HH:mm:ss:SSS", TimeZone.getTimeZone("UTC"));
    public static final FastDateFormat LOG_DATE_FORMATTER = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));
    /**
     * Built with an empty string, so its comments read "not initialized" rather than an "error: "
     * message.
     */
    public static final ClockTime EMPTY = new EmptyClockInfo("");

    public static String formatLogDate(long time) {
        return LOG_DATE_FORMATTER.format(time);
    }

    public static String formatLogTime(long time) {
        return LOG_TIME_FORMATTER.format(time);
    }

    public static String formatLogDate(ClockTime info) {
        // A null or uninitialized clock yields "N/A", so EmptyClockInfo's zero time is never
        // printed as the 1970 epoch.
        return (info != null && info.isInitialized()) ? formatLogDate(info.getTime()) : "N/A";
    }

    /**
     * @return current server time (milliseconds since 1970)
     */
    public abstract long getTime();

    abstract public boolean hasWarnings();

    abstract public boolean hasErrors();

    abstract public boolean isInitialized();

    abstract public String getComments();

    abstract public long getSinceReceived();

    public abstract String getDebugInfo(ClockTime prev);

    public static class EmptyClockInfo extends ClockTime {

        final String comments;

        public EmptyClockInfo(String comments) {
            // An empty or null argument gives "not initialized"; otherwise the text is prefixed,
            // e.g. "timeout" becomes "error: timeout".
            this.comments = StringUtils.isEmpty(comments) ? "not initialized" : "error: " + comments;
        }

        @Override
        public long getTime() {
            return 0;
        }

        @Override
        public boolean hasWarnings() {
            return false;
        }

        @Override
        public boolean hasErrors() {
            // Always reports an error but no warning, so code that discards results with errors
            // also discards this placeholder.
            return true;
        }

        @Override
        public boolean isInitialized() {
            return false;
        }

        @Override
        public String getComments() {
            return comments;
        }

        @Override
        public long getSinceReceived() {
            return 0;
        }

        @Override
        public String getDebugInfo(ClockTime prev) {
            return "{}";
        }
    }
}
