/*
 * Walks the device's network interfaces and reports a network only when an up, non-loopback
 * interface has a routable address.
 */
package com.app.rodstewartsongsalbum;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is on a network, without a Context.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up and holds an address beyond
     * link-local, that is, one a network gave it.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // Link-local addresses, such as 169.254.x.x or fe80::, are self-assigned,
                        // so they alone don't count.
                        if (!address.isLinkLocalAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // No interface could be read: no network.
        }

        // Also reached when every interface is down or loopback, or holds only link-local
        // addresses.
        return false;
    }
}
