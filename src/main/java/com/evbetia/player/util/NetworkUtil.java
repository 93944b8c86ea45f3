package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Local network address lookups.
 */
public class NetworkUtil {

    private static final NetworkUtil INSTANCE = new NetworkUtil();

    public static NetworkUtil instance() {
        return INSTANCE;
    }

    /**
     * Finds the first IPv4 address that is not a loopback one.
     *
     * @return first the address, e.g. "192.168.1.20", second the MAC address of its interface,
     * e.g. "0a:1b:2c:3d:4e:5f"; each is "" when unknown
     */
    public Pair<String, String> getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress address = addrs.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return Pair.create(address.getHostAddress(), formatMac(intf.getHardwareAddress()));
                    }
                }
            }
        } catch (Exception ex) {
            AppContext.logger().warn(this, "can't read network interfaces", ex);
        }
        return Pair.create("", "");
    }

    static String formatMac(byte[] mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (byte b : mac) {
            if (result.length() > 0) {
                result.append(':');
            }
            result.append(String.format("%02x", b & 0xFF));
        }
        return result.toString();
    }

    /**
     * @return the host name the address resolves to, or the address itself when it has none
     */
    public String getHostName(String ip) {
        try {
            return InetAddress.getByName(ip).getHostName();
        } catch (Exception ex) {
            AppContext.logger().debug(this, "can't resolve host name of " + ip + ": " + ex);
            return ip;
        }
    }
}
