/*
 * Finds a device IP address by walking the addresses of every network interface. Loopback
 * addresses are skipped, and the first IPv4 address found is returned.
 */
package com.ixravio.ion.operations;

import android.annotation.SuppressLint;

import com.ixravio.ion.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class NetworkUtil {

    public static final String TAG = NetworkUtil.class.getName();

    public List<NetworkInterface> getInterfaces() throws SocketException {

        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

        // A null enumeration becomes an empty list, so the caller's loop simply runs zero times.
        return en != null ? Collections.list(en) : Collections.emptyList();
    }

    @SuppressLint("DefaultLocale")
    public String getIpAddress() {
        String addr = "";
        try {
            for (NetworkInterface intf : getInterfaces() ) {
                Iterator<InetAddress> enumIpAddr = Collections.list(intf.getInetAddresses()).iterator();

                while ( enumIpAddr.hasNext() ) {
                    InetAddress inetAddress = enumIpAddr.next();
                    String sAddr = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The last non-loopback address seen is kept as a fallback when no IPv4
                        // address exists. Upper-casing only changes hex letters in IPv6 text, for
                        // example fe80::1 becomes FE80::1.
                        addr = sAddr.toUpperCase();
                        // the first IPv4 address wins
                        if (inetAddress instanceof Inet4Address){
                            return addr;
                        }
                    }
                }
            }
        } catch ( SocketException ex ) {
            Logger.e(TAG, "Couldn't determine IP Address", ex);
        }

        // This is the empty string when no non-loopback address was found or the interface lookup
        // threw.
        return addr;
    }

}
