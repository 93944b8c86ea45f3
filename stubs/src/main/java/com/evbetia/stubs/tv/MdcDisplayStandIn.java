package com.evbetia.stubs.tv;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Stands in for a display controlled over MDC (multiple display control) on TCP, as
 * SamsungTvService drives it (settings controlTv, controlTvVendor "Samsung",
 * controlTvIp = 127.0.0.1; the port is the code's 1515). Frames are
 * AA &lt;cmd&gt; &lt;id&gt; &lt;len&gt; &lt;data...&gt; &lt;checksum&gt;, the checksum being the low
 * byte of the sum of the bytes after AA. It keeps power (11), volume (12, 0..100), input source
 * (14: 21 HDMI1, 23 HDMI2) and mute, and takes the remote keys (B0: 07 volume up, 0B volume down,
 * 0F mute). Each frame is acknowledged with AA FF &lt;id&gt; 03 'A' &lt;cmd&gt; &lt;value&gt;
 * &lt;checksum&gt;, a bad checksum or unknown command with 'N' instead of 'A'.
 * Standalone: {@code MdcDisplayStandIn [port]} prints the display state after each command.
 */
public class MdcDisplayStandIn {

	public static final int INPUT_HDMI1 = 0x21;
	public static final int INPUT_HDMI2 = 0x23;

	static Logger logger = Logger.getLogger(MdcDisplayStandIn.class.getName());

	final ServerSocket serverSocket;
	final Thread acceptThread;
	boolean power;
	int volume;
	int input;
	boolean muted;

	/** A display that is off, at the given volume, showing the given input. */
	public MdcDisplayStandIn(int port, int volume, int input) throws IOException {
		this.volume = volume;
		this.input = input;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptThread = new Thread(this::accept, "mdc-display-" + port);
		acceptThread.setDaemon(true);
	}

	public void start() {
		acceptThread.start();
	}

	/** Switched off at the mains: the port no longer answers. */
	public void stop() throws IOException {
		serverSocket.close();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public synchronized boolean isPowerOn() {
		return power;
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized int getInput() {
		return input;
	}

	/** What a viewer does with the display's own remote. */
	public synchronized void setByRemote(boolean power, int volume, int input) {
		this.power = power;
		this.volume = volume;
		this.input = input;
	}

	void accept() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				serve(socket);
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					logger.warning("connection failed: " + e);
				}
			}
		}
	}

	void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		while (true) {
			int header;
			try {
				header = in.readUnsignedByte();
			} catch (EOFException e) {
				return;
			}
			if (header != 0xAA) {
				continue;
			}
			int cmd = in.readUnsignedByte();
			int id = in.readUnsignedByte();
			int len = in.readUnsignedByte();
			int[] data = new int[len];
			int sum = cmd + id + len;
			for (int i = 0; i < len; i++) {
				data[i] = in.readUnsignedByte();
				sum += data[i];
			}
			boolean valid = (sum & 0xff) == in.readUnsignedByte() && len == 1 && apply(cmd, data[0]);
			int value = valid ? valueOf(cmd, data[0]) : 0;
			int[] ack = {0xAA, 0xFF, id, 3, valid ? 'A' : 'N', cmd, value};
			byte[] bytes = new byte[ack.length + 1];
			int check = 0;
			for (int i = 0; i < ack.length; i++) {
				bytes[i] = (byte) ack[i];
				check += i > 0 ? ack[i] : 0;
			}
			bytes[ack.length] = (byte) check;
			logger.info(String.format("command %02X %02X -> %s, %s", cmd, data.length > 0 ? data[0] : 0, valid ? "ack" : "nak", this));
			try {
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				// the controller closed the connection without waiting for the answer
				return;
			}
		}
	}

	synchronized boolean apply(int cmd, int value) {
		switch (cmd) {
			case 0x11:
				power = value == 1;
				return value <= 1;
			case 0x12:
				volume = Math.min(value, 100);
				return value <= 100;
			case 0x14:
				input = value;
				return true;
			case 0xB0:
				if (value == 0x07) {
					volume = Math.min(volume + 1, 100);
				} else if (value == 0x0B) {
					volume = Math.max(volume - 1, 0);
				} else if (value == 0x0F) {
					muted = !muted;
				} else {
					return false;
				}
				return true;
			default:
				return false;
		}
	}

	synchronized int valueOf(int cmd, int data) {
		switch (cmd) {
			case 0x11:
				return power ? 1 : 0;
			case 0x12:
				return volume;
			case 0x14:
				return input;
			default:
				return data;
		}
	}

	@Override
	public synchronized String toString() {
		return "power " + (power ? "on" : "off") + ", volume " + volume + (muted ? " (muted)" : "")
				+ ", input " + Integer.toHexString(input);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		MdcDisplayStandIn standIn = new MdcDisplayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1515, 10, INPUT_HDMI2);
		standIn.start();
		System.out.println("MDC display stand-in on 127.0.0.1:" + standIn.getPort() + ", " + standIn);
		standIn.acceptThread.join();
	}
}
