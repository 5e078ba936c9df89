package com.tellalin.retailsalesdemo.android.ssdp;

import java.net.NetworkInterface;
import java.util.List;

/**
 * A network adapter of the device with its addresses and flags.
 * Each adapter may have more that one address.
 */
public class InterfaceInfo {

    private NetworkInterface ni;
    private List addresses;
    // 2: Wifi interface, 4: non-Wifi interface matching the name prefix
    private int flags = 0;

    public InterfaceInfo(NetworkInterface networkInterface, List addrs, int interfaceFlags) {
        ni = networkInterface;
        addresses = addrs;
        flags = interfaceFlags;

    }

    public NetworkInterface getNetworkInterface() {
        return ni;
    }

    public boolean isWifiAddress() {
        return (flags & 2) != 0;

    }
}
