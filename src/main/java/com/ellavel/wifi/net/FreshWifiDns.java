package com.ellavel.wifi.net;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the AC host again on the Wi-Fi network itself at the moment of use, so the request
 * never goes to an address learnt earlier or through another network.
 */
final class FreshWifiDns {

    private FreshWifiDns() {}

    /** An address a connection can go to: not null, not the wildcard, not multicast. */
    static boolean isUsable(InetAddress address) {
        return address != null && !address.isAnyLocalAddress() && !address.isMulticastAddress();
    }

    /**
     * Returns the usable addresses in the resolver's order; none at all is reported as an
     * UnknownHostException, as a failed lookup would be.
     */
    static List<InetAddress> resolve(Network network, String host) throws UnknownHostException {
        List<InetAddress> usable = new ArrayList<>();
        for (InetAddress address : network.getAllByName(host)) {
            if (isUsable(address)) usable.add(address);
        }
        if (usable.isEmpty()) throw new UnknownHostException("No usable address for AC host");
        return usable;
    }
}
