/*
 * Replies to NTP client packets on loopback UDP from one daemon thread, using this machine's clock
 * plus a fixed offset.
 */
package com.evbetia.stubs.ntp;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * Stands in for the NTP server of play sync (settings playSyncEnable,
 * playSyncNtpServer = 127.0.0.1:&lt;port&gt;): answers each NTP client request on UDP with a
 * stratum 1 server reply whose receive and transmit times are this machine's clock plus the
 * offset it is given.
 * Standalone: {@code NtpServerStandIn <port> [offsetMs]}.
 */
public class NtpServerStandIn {

	static Logger logger = Logger.getLogger(NtpServerStandIn.class.getName());

	final DatagramSocket socket;
	final Thread thread;
	final long offset;

	public NtpServerStandIn(int port, long offset) throws IOException {
		this.offset = offset;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		thread = new Thread(this::serve, "ntp-server-" + port);
		thread.setDaemon(true);
	}

	public void start() {
		thread.start();
	}

	public void stop() {
		socket.close();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	void serve() {
		while (!socket.isClosed()) {
			try {
				NtpV3Impl request = new NtpV3Impl();
				DatagramPacket in = request.getDatagramPacket();
				socket.receive(in);
				if (request.getMode() != NtpV3Packet.MODE_CLIENT) {
					continue;
				}
				// One reading serves as both receive and transmit time, unlike a real NTP server,
				// which stamps arrival and departure separately.
				TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offset);
				NtpV3Impl reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setVersion(request.getVersion());
				reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
				reply.setStratum(1);
				reply.setPrecision(-20);
				reply.setReferenceId(0x4c4f434c); // "LOCL"
				reply.setReferenceTime(now);
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setReceiveTimeStamp(now);
				reply.setTransmitTime(now);
				DatagramPacket out = reply.getDatagramPacket();
				out.setSocketAddress(in.getSocketAddress());
				socket.send(out);
			} catch (IOException e) {
				if (!socket.isClosed()) {
					logger.warning("ntp request failed: " + e);
				}
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		NtpServerStandIn standIn = new NtpServerStandIn(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 0);
		standIn.start();
		System.out.println("NTP server stand-in on udp 127.0.0.1:" + standIn.getPort() + ", offset " + standIn.offset + " ms");
		standIn.thread.join();
	}
}
