/*
 * Controls a networked display by opening a new TCP connection to port 1515 at a fixed IP address
 * for each command and writing a short byte frame. Most operations pass a fixed hex string to
 * sendCommand(String), which strips the separators and base16-decodes it. sendSetVolume builds its
 * frame arithmetically instead, and both paths end in sendCommand(byte[]), which reads the reply
 * only when debug logging is on.
 */
package com.evbetia.app.player.tv;

import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.evbetia.player.model.base.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SamsungTvService extends Loggable implements TvService {
    public static final String VENDOR = "Samsung";
    
    private static final int PORT = 1515;
    /**
     * Milliseconds, used as both the connect timeout and the read timeout.
     */
    private static final int SOCKET_TIMEOUT = 10000;
    /**
     * One read call takes at most this many reply bytes; anything beyond stays unread.
     */
    private static final int MAX_RESPONSE_SIZE = 256;

    private String ip;
    private BaseEncoding hexEncoding = BaseEncoding.base16();

    public SamsungTvService(String ip) {
        // Only IP literals pass Guava's check, so a host name is rejected here.
        if (!InetAddresses.isInetAddress(ip)) {
            throw new IllegalArgumentException("ip address is incorrect: " + ip);
        }

        this.ip = ip;
    }

    @Override
    public void sendTurnOff() throws IOException {
        sendCommand("AA 11 00 01 00 12");
    }

    @Override
    public void sendTurnOn() throws IOException {
        sendCommand("AA 11 00 01 01 13");
    }

    @Override
    public void sendToggleMute() throws IOException {
        sendCommand("AA B0 00 01 0F C0");
    }

    @Override
    public void sendVolumeDown() throws IOException {
        sendCommand("AA B0 00 01 0B BC");
    }

    @Override
    public void sendVolumeUp() throws IOException {
        sendCommand("AA B0 00 01 07 B8");
    }

    @Override
    public void sendSetHdmi1() throws IOException {
        sendCommand("AA 14 00 01 21 36");
    }

    @Override
    public void sendSetHdmi2() throws IOException {
        sendCommand("AA 14 00 01 23 38");
    }

    @Override
    public void sendSetVolume(int level) throws IOException {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("incorrect volume level: " + level);
        }

        byte[] command = new byte[]{(byte) 0xaa, (byte) 0x12, (byte) 0x00, (byte) 0x01, 0, 0};

        // level*257 is level*256+level, so the high byte equals the level and the low byte is
        // level+19; level 50 gives 12869, bytes 0x32 and 0x45.
        int suffix = level * 257 + 19;
        command[4] = (byte) (suffix >> 8);
        command[5] = (byte) (suffix & 0xff);

        sendCommand(command);
    }

    public void sendCommand(String command) throws IOException {
        // "AA 11 00 01 00 12" becomes "AA1100010012", which decodes to six bytes.
        String s = command.replaceAll("[^0-9^A-F]+", "");
        sendCommand(hexEncoding.decode(s));
    }

    public void sendCommand(byte[] command) throws IOException {
        Socket socket = new Socket();

        try {
            socket.connect(new InetSocketAddress(ip, PORT), SOCKET_TIMEOUT);
            socket.setSoTimeout(SOCKET_TIMEOUT);

            socket.getOutputStream().write(command);

            // Without debug logging the reply is never read, and the socket closes right after the
            // write.
            if (isLogDebug()) {
                logDebug("sending command: " + hexEncoding.encode(command));

                InputStream inputStream = socket.getInputStream();

                byte[] input = new byte[MAX_RESPONSE_SIZE];
                int read = inputStream.read(input);

                // read returns -1 when the stream ended without data, which Math.max turns into an
                // empty copy.
                logDebug("received response: " + hexEncoding.encode(Arrays.copyOf(input, Math.max(read, 0))));
            }
        } finally {
            socket.close();
        }
    }
}
