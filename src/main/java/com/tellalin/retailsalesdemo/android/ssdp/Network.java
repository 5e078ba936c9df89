/*
 * Owns the SSDP multicast socket on port 1900 and the mDNS instance, both bound to the active WiFi
 * interface. The constructor requires that interface, takes a WiFi multicast lock and joins the
 * group; after that, send and receive can be used. startJmDns (re)creates the mDNS instance on the
 * interface's first IPv4 address and attaches a NetworkServiceListener, which calls back into
 * extractMac. close releases mDNS, the lock and the socket, and nothing here reopens them.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import android.net.wifi.WifiManager;

import com.tellalin.retailsalesdemo.android.main.AppFactory;
import com.tellalin.retailsalesdemo.android.main.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Abstracts all sending and receiving operations done on the ssdp multicast socket,
 * and the mDNS service listener.
 *
 * No Nested thread. Just send and receive.
 */
public class Network {


    /**
     * The interface chosen by WifiHelper.getActiveInterface. It is used to join and leave the
     * group and to find the mDNS bind address.
     */
    NetworkInterface networkInterface;
    WifiManager.MulticastLock multicastLock = null;
    MulticastSocket socket;
    private InetAddress groupAddress;
    private WifiHelper wifiHelper;
    SocketAddress socketAddress;

    JmDNS jmDns;
    private ServiceListener jmDnsListener;


    public Network() throws IOException {
        Logger.info("", "* CNetwork::CNetwork *");
        wifiHelper = AppFactory.getInstance().getWifiHelper();
        networkInterface = wifiHelper.getActiveInterface();
        // If no interface carries the WiFi IP, construction fails and the caller gets no socket.
        if (networkInterface == null) {
            throw new IOException("WiFi is not enabled.");
        }

        groupAddress = InetAddress.getByAddress(SsdpConstants.multicastAddress);

        // The lock lets the WiFi stack deliver multicast packets to the app. It is held until
        // close() releases it.
        multicastLock = wifiHelper.getWifiManager().createMulticastLock("lock");
        multicastLock.acquire();

        Logger.debug("", "Lock Acquire Status: " + multicastLock.isHeld());

        socket = new MulticastSocket(1900);
        // A TTL of 2 limits outgoing searches to two hops.
        socket.setTimeToLive(2);
        // The MulticastSocket(int) constructor already enables address reuse before binding, which
        // lets other sockets share port 1900.
        socket.setReuseAddress(true);
        socket.setNetworkInterface(networkInterface);
        socket.joinGroup(groupAddress); // This sends an IGMP message !
        // Destination for every send. It is the same group as SsdpConstants.multicastAddress,
        // given here as text.
        socketAddress = new InetSocketAddress("239.255.255.250", 1900);
    }


    /**
     * Returns the first IPv4 address of the active network interface, or null.
     */
    public Inet4Address getNetworkAddress() {
        // Stays null and is returned when the enumeration throws; the error is logged first.
        Inet4Address networkAddress = null;
        try {
            Enumeration addresses = networkInterface.getInetAddresses();
            InetAddress address;

            // Skips non-IPv4 addresses. The loop stops at the first Inet4Address, or returns null
            // once the enumeration is exhausted.
            do {
                if (!addresses.hasMoreElements())
                    return null;

                address = (InetAddress) addresses.nextElement();

                Logger.debug("",
                        "Found NetworkInterface/InetAddress: " + networkInterface + " -- " + address);

            } while (address instanceof Inet4Address == false);

            networkAddress = (Inet4Address) address;

        }
        catch (Exception e) {
            Logger.warn("", "Error while fetching network interfaces addresses: " + e);
        }
        return networkAddress;
    }


    public void send(String message) throws IOException {
        DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), socketAddress);

        // When WiFi is off the packet is dropped without an exception, so callers such as the
        // periodic search keep running.
        if (wifiHelper != null && wifiHelper.getWifiManager().isWifiEnabled()) {
            socket.send(packet);
        }
    }


    /**
     * (Re)starts the mDNS instance and registers the service listener.
     */
    public void startJmDns() throws IOException {
        // Tearing down any previous instance first means repeated calls leave one mDNS instance
        // with one listener.
        if (jmDns != null) {
            if (jmDnsListener != null) {
                jmDns.removeServiceListener("_soundtouch._tcp.local.", jmDnsListener);
                jmDnsListener = null;
            }
            jmDns.close();
            jmDns = null;
        }

        Logger.debug("", "starting JmDNS");
        // Binds mDNS to the value getNetworkAddress returns, which is the interface's first IPv4
        // address or null.
        jmDns = JmDNS.create(getNetworkAddress());
        jmDnsListener = new NetworkServiceListener(this);
        jmDns.addServiceListener("_soundtouch._tcp.local.", jmDnsListener);

    }


    public DatagramPacket receive() throws IOException {
        // A datagram longer than 1024 bytes is cut to the buffer size. getLength on the returned
        // packet gives the number of bytes actually stored.
        byte buffer[] = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        // receive blocks until a packet arrives. Closing the socket from another thread makes it
        // throw SocketException, which is turned into null so that MessageReader stops.
        try {
            socket.receive(packet);
        }
        catch (SocketException se) {
            // The socket was closed while blocking on receive.
            Logger.info("", "receive() abrupt closure. Probably SSDP has been stopped intentionally... Socket Error: " +
                    se.getMessage());

            return null;
        }

        return packet;
    }


    public void close() {
        Logger.info("", "* CNetwork::closeMulticastSocket *");

        // Each teardown step is guarded on its own, so a failure while removing the listener or
        // closing mDNS still lets the lock and socket be released.
        if (jmDns != null) {
            if (jmDnsListener != null) {
                try {
                    jmDns.removeServiceListener("_soundtouch._tcp.local.", jmDnsListener);
                    jmDnsListener = null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                jmDns.close();
                jmDns = null;
            }  catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }


        if (socket != null) {
            try {
                // Leaves the group on the same interface it was joined on. A failure to leave is
                // logged and the socket is closed anyway.
                socket.leaveGroup(socketAddress, networkInterface);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            socket.close();
        }

    }

    /**
     * Reads the resolved service's TXT bytes as text and returns the 12 characters after the first
     * "MAC=", or after "mac=" if the upper-case key is absent. It returns null for a missing
     * service, record or key. For example, the text "MAC=A0B1C2D3E4F5" gives "A0B1C2D3E4F5". Fewer
     * than 12 characters after the key makes substring throw.
     */
    String extractMac(ServiceInfo si) {
        if (si == null) {
            return null;
        }

        byte[] textBytes = si.getTextBytes();
        if ((textBytes == null) || (textBytes.length <= 0)) {
            return null;
        }
        String text = new String(textBytes);
        String key_str = "MAC=";
        int offset = text.indexOf(key_str);
        if (offset >= 0) {
            int start_index = offset + key_str.length();
            int end_index = start_index + 12;
            return text.substring(start_index, end_index);
        }

        key_str = "mac=";
        offset = text.indexOf(key_str);
        if (offset >= 0) {
            int start_index = offset + key_str.length();
            int end_index = start_index + 12;
            return text.substring(start_index, end_index);
        }

        return null;
    }


}
