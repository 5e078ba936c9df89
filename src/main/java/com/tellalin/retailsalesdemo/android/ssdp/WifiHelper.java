package com.tellalin.retailsalesdemo.android.ssdp;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.tellalin.retailsalesdemo.android.main.AppFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Provides Wifi and network interface lookups.
 */

public class WifiHelper {


    private WifiManager wifiManager;

    /**
     * Get the wifi system service from the application context.
     */
    public WifiHelper() {
        Context context = AppFactory.getInstance().getContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }


    /**
     * Represents a local network adapter (phone's up). Multiple addresses
     * can be associated with the interface. Ie: Lan's local addresses,
     * global addresses reachable over the internet. An interface can have
     * one or more address. Ex: 2 Ip-v4 and 2 IP-v6
     */
    public List listInterfaces() throws NetworkException {
        List iflist = new ArrayList();
        InetAddress wifiAddress = null;
        InetAddress wifiAddressReversed = null;

        // A request  is served over the active WiFi interface.
        if (wifiManager.isWifiEnabled()) {
            int wifiIp = wifiManager.getConnectionInfo().getIpAddress();
            try {
                // The int holds the address little-endian: one address in that byte order, the
                // other reversed.
                wifiAddressReversed = InetAddress.getByAddress(new byte[] { (byte) (wifiIp >> 24), (byte) (wifiIp >> 16), (byte) (wifiIp >> 8), (byte) wifiIp });
                wifiAddress = InetAddress.getByAddress(new byte[] { (byte) wifiIp, (byte) (wifiIp >> 8), (byte) (wifiIp >> 16), (byte) (wifiIp >> 24) });
            }
            catch (UnknownHostException uhe) {
                throw new NetworkException("Could not get the Wifi IP address", uhe);
            }
        }

        Enumeration<NetworkInterface> ifs;
        try {
            ifs = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException se) {
            throw new NetworkException("Could not get the network interfaces", se);
        }
        while (ifs.hasMoreElements()) {
            NetworkInterface iface = ifs.nextElement();

            Enumeration addrs = iface.getInetAddresses();
            List addrlist = new ArrayList();
            int flags = 0;
            while (addrs.hasMoreElements()) {
                InetAddress addr = (InetAddress) addrs.nextElement();

                // Actually, object equality may not work here. Two objects might represent the same Wifi NIC Ip address
                if ((wifiAddress != null && wifiAddress.equals(addr)) || (wifiAddressReversed != null && wifiAddressReversed.equals(addr))) {
                    // Wifi interface flag
                    flags |= 2;

                }
                addrlist.add(addr);
            }

            if ((flags & 2) == 0 && iface.getName().startsWith(
                    "")) {
                flags |= 4;
            }

            InterfaceInfo ii = new InterfaceInfo(iface, addrlist, flags);
            iflist.add(ii);
        }
        return iflist;

    }


    public NetworkInterface getActiveInterface() {

        try {
            List interfaceList = listInterfaces();
            Iterator iter = interfaceList.iterator();
            InterfaceInfo ii;
            while (iter.hasNext()) {
                ii = (InterfaceInfo) iter.next();
                if (ii.isWifiAddress()) {
                    return ii.getNetworkInterface();
                }
            }
        }
        catch (NetworkException e) {
        }

        return null;
    }
}
