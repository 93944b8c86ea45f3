package com.evbetia.player.util.ntp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.platform.Platform;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.DatagramSocketClient;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

/***
 * Wraps the Apache DatagramSocketClient with logic required to build,
 * send, and receive a Network Time Protocol message
 ***/

public final class NTPUdpClient extends DatagramSocketClient {

    /**
     * Sorts ascending by round-trip delay. It compares the sign of the long difference instead of
     * casting it to int, which could truncate.
     */
    final static Comparator<NtpClockTime> delayComparator = new Comparator<NtpClockTime>() {
        @Override
        public int compare(NtpClockTime o1, NtpClockTime o2) {
            long dif = o1.getNtpDelay() - o2.getNtpDelay();
            return dif < 0 ? -1 : dif > 0 ? 1 : 0;
        }
    };

    final boolean isTrace;

    public NTPUdpClient(boolean isTrace) {
        this.isTrace = isTrace;
    }

    /**
     * Makes an NTP time query to the specified address and port and returns the
     * time offset.
     * @param host  host address to query offset from
     * @param port  ntp server port
     * @return offset of local system time from ntp server
     * @throws SocketTimeoutException if the receive times out
     * @throws IOException if an error occurs while receiving the message
     */
    public NtpClockTime getTime(InetAddress host, int port) throws IOException {
        // The socket is opened on first use and then reused by later calls.
        if (!this.isOpen()) {
            this.open();
        }

        NtpV3Packet message = new NtpV3Impl();
        message.setMode(NtpV3Impl.MODE_CLIENT);
        message.setVersion(NtpV3Impl.VERSION_3);

        DatagramPacket sendPacket = message.getDatagramPacket();
        sendPacket.setAddress(host);
        sendPacket.setPort(port);
        NtpV3Packet recMessage;
        recMessage = new NtpV3Impl();
        DatagramPacket receivePacket = recMessage.getDatagramPacket();

        long startPlatform = System.currentTimeMillis();
        // The round trip is measured on the monotonic clock, so a wall-clock jump during the
        // exchange does not skew it.
        long startElapsed = Platform.INSTANCE.elapsedRealtime();
        TimeStamp start = TimeStamp.getNtpTime(startPlatform);
        message.setTransmitTime(start);

        _socket_.send(sendPacket);

        // Blocks until a reply arrives or the socket's timeout expires.
        _socket_.receive(receivePacket);

        long elapsedNow = Platform.INSTANCE.elapsedRealtime();
        // The return time is the start wall time advanced by monotonic elapsed time. For example,
        // a start of 1000 with elapsed going from 500 to 540 gives 1040.
        long platformReturn = startPlatform + (elapsedNow - startElapsed);

        // Passing true makes TimeInfo compute the offset and delay right away.
        TimeInfo info = new TimeInfo(recMessage, platformReturn, true);

        return new NtpClockTime(info, startPlatform, platformReturn, startElapsed, elapsedNow);
    }

    /**
     * Fetches ntp time from host:port, returns best result;
     * @param host ntp server host
     * @param port ntp server port
     * @return local time offset from ntp server
     * @throws InterruptedException
     * @throws IOException
     */
    public NtpClockTime fetchTime(InetAddress host, int port) throws InterruptedException, IOException {
        // By default makes 6 attempts, 200 ms apart.
        return fetchTime(host, port, 6, 200);
    }

    /**
     * Fetches ntp time from host:port, returns best result;
     *
     * @param host ntp server host
     * @param port ntp server port
     * @return local time offset from ntp server
     * @throws InterruptedException
     * @throws IOException
     */
    public NtpClockTime fetchTime(InetAddress host, int port, int maxIterations, long iterationDelayMs) throws InterruptedException, IOException {
        ILogger log = AppContext.logger();
        List<NtpClockTime> receivedClockInfos = new ArrayList();
        NtpClockTime tr = null;
        //
        // collect ntp timestamps
        //
        for (int count = 0; count < maxIterations; count++) {
            try {
                // An interrupt ends collection early, and the samples gathered so far are still
                // analyzed.
                if (!Thread.currentThread().isInterrupted()) {
                    tr = getTime(host, port);
                    receivedClockInfos.add(tr);
                } else {
                    break;
                }
            } catch (SocketTimeoutException ex) {
                log.error(this, "[NTP fetchTime] timeout fetching ntp time " + ex.getMessage());
            } catch (InterruptedIOException ex) {
                // Interrupted I/O becomes InterruptedException so cancellation reaches the caller.
                // Any other failure only loses that attempt.
                throw new InterruptedException(ex.getMessage());
            } catch (Throwable ex) {
                log.error(this, "[NTP fetchTime] error fetching ntp time " + ex.getMessage());
            }
            Thread.sleep(iterationDelayMs);
        }
        //
        // analyze ntp responses with errors/warnings
        //
        List<NtpClockTime> filteredClockInfos = new ArrayList();
        int warnCount = 0;
        for (NtpClockTime info : receivedClockInfos) {
            // errors are discarded
            if (!info.hasErrors) {
                filteredClockInfos.add(info);
                if (info.hasWarnings) {
                    warnCount++;
                    log.warn(this, "[NTP fetchTime] ntp iteration has warnings:  " + info.comments);
                }
            } else {
                log.warn(this, "[NTP fetchTime] discarding failed ntp iteration,  " + info.comments);
            }
        }
        // Fewer than 3 error-free samples fails the whole fetch. With maxIterations below 3, this
        // always throws.
        if (filteredClockInfos.size() < 3) {
            throw new IOException("[NTP fetchTime] no enough sucesfull NTP reponses (" + filteredClockInfos.size() + ")");
        } else if (filteredClockInfos.size() < maxIterations) {
            log.warn(this, "[NTP fetchTime] some ntp iterations have failed, tried " + maxIterations + " got valid " + filteredClockInfos.size());
        }
        // filter out warnings from list
        if (warnCount > 0) {
            // Warned samples are dropped only when at least one clean sample would remain.
            // Otherwise all of them are kept.
            if ((filteredClockInfos.size() - warnCount) >= 1) { // at least one without warnings
                log.warn(this, "[NTP fetchTime] discarding " + warnCount + " ntp iteration(s) with warnings");
                // Iterates the unfiltered list, so removing from filteredClockInfos does not
                // disturb this loop.
                for (NtpClockTime info : receivedClockInfos) {
                    if (!info.hasErrors && info.hasWarnings) {
                        filteredClockInfos.remove(info);
                    }
                }
            } else {
                log.warn(this, "[NTP fetchTime] all results have warnings (" + warnCount + "), can't filter out");
            }
        }
        // getting the least transport delay
        Collections.sort(filteredClockInfos, delayComparator);
        // The list can never be empty here, because the size check and the warning filter leave at
        // least one sample.
        return filteredClockInfos.isEmpty() ? null : filteredClockInfos.get(0);
    }
}
