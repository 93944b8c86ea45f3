/*
 * Turns one NTP response into a clock tied to the monotonic elapsed-realtime counter. The
 * constructor works out the server time at the moment of receipt. It stores that time's distance
 * from the elapsed counter, and every later reading adds the current counter back. Comment text
 * from the library is scanned to set the error and warning flags. NTPUdpClient.fetchTime reads
 * those flags to filter samples, then sorts them by getNtpDelay.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Strings;

import java.util.List;

import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpClockTime extends ClockTime {

    final TimeInfo ntpInfo;
    final long elapsedTime;
    final long serverTime;
    final long elapsedOffset;
    final long sentPlatform;
    final long receivedPlatform;
    final long sentElapsed;
    final long receivedElapsed;
    final String comments;
    final boolean hasErrors;
    final boolean hasWarnings;

    public NtpClockTime(TimeInfo info, long sentPlatform, long receivedPlatform, long sentElapsed, long receivedElapsed) {
        this.ntpInfo = info;
        this.elapsedTime = receivedElapsed;
        // Server time at receipt is the local receive time plus the measured offset; e.g. offset
        // 250 and receivedPlatform 1,000,000 give 1,000,250.
        this.serverTime = info.getOffset() + receivedPlatform;
        // Continuing the example with receivedElapsed 40,000, elapsedOffset is 960,250. A later
        // getTime() at elapsed 45,000 returns 1,005,250.
        this.elapsedOffset = serverTime - receivedElapsed;
        this.sentPlatform = sentPlatform;
        this.receivedPlatform = receivedPlatform;
        this.sentElapsed = sentElapsed;
        this.receivedElapsed = receivedElapsed;
        // Case-insensitive substring match, so one comment list can set both flags; with no
        // comments the sample counts as clean.
        if (info.getComments() != null && !info.getComments().isEmpty()) {
            comments = info.getComments().toString();
            String checkComments = comments.toLowerCase();
            hasErrors = checkComments.contains("error");
            hasWarnings = checkComments.contains("warn");
        } else {
            comments = null;
            hasErrors = false;
            hasWarnings = false;
        }
    }
    @Override
    public boolean hasErrors() {
        return hasErrors;
    }
    @Override
    public boolean hasWarnings() {
        return hasWarnings;
    }
    @Override
    public String getComments() {
        return comments;
    }
    @Override
    public boolean isInitialized() {
        return true;
    }

    /**
     * @return round trip in milliseconds
     */
    public long getNtpDelay() {
        // Falls back to the local round trip when the library gives no delay. receivedPlatform is
        // derived from the elapsed counter, so this difference equals the elapsed round trip.
        return ntpInfo.getDelay() != null ? ntpInfo.getDelay() : (receivedPlatform - sentPlatform);
    }

    /**
     * @return current NTP time estimation
     */
    @Override
    public long getTime() {
        // Uses the monotonic counter rather than System.currentTimeMillis, so changes to the
        // system clock after receipt do not shift the result.
        return Platform.INSTANCE.elapsedRealtime() + this.elapsedOffset;
    }

    /**
     * @param elapsedTime - elapsed time (obtained via {@link Platform#elapsedRealtime}
     * calculated with local offset relative to NTP reference time
     */
    public long getTime(long elapsedTime) {
        return elapsedOffset + elapsedTime;
    }

    @Override
    public long getSinceReceived() {
        // Milliseconds since this response arrived, measured on the elapsed counter.
        return Platform.INSTANCE.elapsedRealtime() - receivedElapsed;
    }

    /**
     * Describes this clock's timing data and its drift relative to the previous clock.
     */
    @Override
    public String getDebugInfo(ClockTime prevClock) {
        StringBuilder s = new StringBuilder();
        long srvNow = getTime();
        long pltNow = System.currentTimeMillis();
        // Time passed since receipt. Adding it to receivedPlatform projects what the platform
        // clock would read now had it run at the elapsed rate, for comparison with plt_curr_t.
        long sinceUpdate = srvNow - serverTime;
        s.append("NtpClockInfo{ ");
        s.append(", srv_curr_t: ").append(Strings.quote(formatLogDate(srvNow)));
        s.append(", plt_curr_t: ").append(Strings.quote(formatLogDate(pltNow)));
        s.append(", plt_rcv_curr_t: ").append(Strings.quote(formatLogDate(receivedPlatform +sinceUpdate)));
        s.append(", round_trip: ").append(ntpInfo.getDelay());
        s.append(", round_trip_tot: ").append(receivedElapsed - sentElapsed);
        s.append(", srv_curr: ").append(srvNow);
        s.append(", plt_curr: ").append(pltNow);
        s.append(", plt_rcv_curr: ").append(receivedPlatform +sinceUpdate);
        s.append(", plt_rcv_offset: ").append(ntpInfo.getOffset());
        s.append(", srv_rcv: ").append(serverTime);
        s.append(", plt_snt: ").append(sentPlatform);
        s.append(", plt_rcv: ").append(receivedPlatform);
        s.append(", ela_snt: ").append(sentElapsed);
        s.append(", ela_rcv: ").append(receivedElapsed);
        s.append(", previous: ");
        // False for null and for EmptyClockInfo, which then print "N/A".
        if (prevClock instanceof NtpClockTime && prevClock.isInitialized()) {
            s.append("{");
            NtpClockTime prevNtpClock = (NtpClockTime) prevClock;
            s.append("ms_ago: ").append(receivedElapsed - prevNtpClock.receivedElapsed)
                .append(", drift: ").append((serverTime - prevNtpClock.serverTime) - (receivedElapsed - prevNtpClock.receivedElapsed));
            s.append("}");
        } else {
            s.append("ms_ago: \"N/A\"");
        }
        s.append(", msg: ").append(getPacketDetail());
        List<String> comments = ntpInfo.getComments();
        if (comments != null && !comments.isEmpty()) {
            s.append(", comments: \"");
            s.append(comments.toString());
            s.append("\"");

        }
        s.append("}");
        return s.toString();
    }


    String getPacketDetail() {
        NtpV3Packet msg = ntpInfo.getMessage();
        return "{version:" + msg.getVersion() + ", mode:" + msg.getMode() + ", poll:" + msg.getPoll()
                + ", precision:" + msg.getPrecision() + ", delay:" + msg.getRootDelay() + ", dispersion:" + msg.getRootDispersionInMillisDouble()
                + ", id:" + msg.getReferenceIdString()
                + ", leap:" + msg.getLeapIndicator()
                + ", stratum:" + msg.getStratum()
                + ", timestamps: {"
                + ", originate:" + getTsStr(msg.getOriginateTimeStamp())
                + ", transmit:" + getTsStr(msg.getTransmitTimeStamp())
                + ", receive:" + getTsStr(msg.getReceiveTimeStamp())
                + ", reference:" + getTsStr(msg.getReferenceTimeStamp())
                + "} }";
    }

    static String getTsStr(TimeStamp ts) {
        // Missing packet timestamps print as "null" instead of failing.
        return ts != null ? ts.toDateString() : "null";
    }
}
