/*
 * Drives SSDP discovery. The constructor registers the device-list listener and starts a
 * MessageReader thread, which feeds received packets back into handleNotify and processPacket.
 * search sends an M-SEARCH three times and then every 10 seconds through TimerRegistry. Accepted
 * packets become Device.addDevice calls carrying their max-age, and byebye notifications remove
 * the device. stop() cancels the repeat search, sets closed for the reader, closes the Network
 * only when the app is preparing to exit, and clears the device table.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import android.content.Context;

import com.tellalin.retailsalesdemo.android.main.AppFactory;
import com.tellalin.retailsalesdemo.android.main.Logger;
import com.tellalin.retailsalesdemo.android.main.StateMachine;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * SSDP discovery client.
 */

public class SsdpClient {


    /**
     * Shared Network instance from AppFactory. It becomes null after stop() closes it, and search
     * and PeriodicSearchTask check for that before sending.
     */
    Network network;

    /**
     * Also the lock that guards closed between stop() and the reader loop.
     */
    Runnable readerTask;

    boolean closed = false;


    public SsdpClient(Context aContext, DeviceListListener aListener)
            throws IOException {
        Logger.info("", "");

        readerTask = new MessageReader(this);
        // The network is assigned before the reader thread starts, because the loop reads
        // client.network on its first pass.
        network = AppFactory.getInstance().getNetwork();
        closed = false;

        Device.registerListener(aListener);

        // Start receiving packets to discover (server) devices
        Thread rcvTask = new Thread(readerTask);
        rcvTask.start();

    }



    /**
     * Handles a NOTIFY message; only media renderer notifications are processed.
     */
    void handleNotify(DatagramPacket aDatagram) {
        Logger.info("", "* CSsdp::handleNotifyMsg *");
        // Only media renderer announcements reach the shared processing in processPacket.
        if (MessageFilter.isMediaRenderer(aDatagram) == false) {
            return;
        }
        processPacket(aDatagram, true);
    } // handleNotifyMsg

    /**
     * Adds the device only when LOCATION is present and CACHE-CONTROL holds a max-age above zero.
     * For example, "max-age = 1800" splits at '=' into "max-age" and "1800", giving an 1800-second
     * expiry. A non-numeric remainder makes parseInt throw, which processPacket catches. A zero or
     * negative age, or a different name before '=', adds nothing.
     */
    private void addDeviceIfAdvNotExpired(DatagramPacket aDatagram, String anUuid, String aHost) {

        Logger.info("", "* CSsdp::addDeviceIfAdvNotExpired *");
        String location = HeaderParser.getPacketHeader(aDatagram, "LOCATION");
        if (location != null) {
            String cacheHeader = HeaderParser.getPacketHeader(aDatagram, "CACHE-CONTROL");

            if (cacheHeader != null) {
                int i = cacheHeader.indexOf("=");
                if (i != -1) {
                    String maxAge = cacheHeader.substring(0, i);
                    maxAge = maxAge.trim();
                    if (maxAge.equalsIgnoreCase("max-age")) {
                        i++;
                        int cache = Integer.parseInt(cacheHeader.substring(i).trim());
                        if (cache > 0)	{
                            Device.addDevice(location, anUuid, cache, aHost);
                        }
                    }
                }
            }
        }
    }


    final void processPacket(DatagramPacket aPacket, boolean isNotification) {
        try {
            String uuid = extractUuid(aPacket);
            if (uuid != null) {
                String host = aPacket.getAddress().toString();
                host = host.substring(1); // strip the leading '/' of InetAddress.toString()
                // Notifications go through the two header checks, which lead to either the add
                // path or removal. Unicast search responses go straight to the add path.
                if (isNotification == true) {
                    if (MessageFilter.isDeviceMatch(aPacket)) {
                        addDeviceIfAdvNotExpired(aPacket, uuid, host);
                    } else if (MessageFilter.isByebye(aPacket) == true) {
                        Device.removeDevice(uuid);
                    }
                } else { // unicast ok - assume alive
                    addDeviceIfAdvNotExpired(aPacket, uuid, host);
                }
            }
        } catch (Exception e) {
            // Any exception during parsing, including a bad max-age, is logged here, so one
            // malformed packet does not end the reader thread.
            e.printStackTrace();
        }
    } // processPacket


    /**
     * Returns the device type prefix found in the given UDN, or an empty string.
     */
    private String getDeviceType(String anUdn) {
        Logger.info("", "* CSsdp::getDeviceType *");
        String str = "";
        if (anUdn.contains("")) {
            Logger.debug("", "Its a Lisa device");
            str = "";
        }
        else if (anUdn.contains("")) {
            Logger.debug("", "Its a Taigan device");
            str = "";
        }
        else {
            Logger.debug("", "Device Not recognized!");
        }
        return str;
    }

    /**
     * Splits a single header of the form "uuid:<udn>::<rest>" and keeps the text between the colon
     * and the first "::" as the UDN. The UUID is the part of the UDN after the prefix that
     * getDeviceType returns. Returns null when the header is absent, has no "uuid" name before its
     * first colon, has no "::", or the device type is not recognized.
     */
    private String extractUuid(DatagramPacket aPacket) {
        Logger.info("", "* CSsdp::getDeviceType *");
        String uuid = null;
        String header = HeaderParser.getPacketHeader(aPacket, "");
        if (header != null) {
            Logger.info("", "" + header);
            int i = header.indexOf(':');
            if (i != -1) {
                String headerName = header.substring(0, i);
                headerName = headerName.trim();
                if (headerName.equalsIgnoreCase("uuid")) {
                    i++;

                    if (header.substring(i).indexOf("::") != -1) {
                        String udn = header.substring(i, header.indexOf("::"));

                        // provide device name
                        String deviceString = getDeviceType(udn);

                        // only recognized devices get a uuid
                        if (!deviceString.equals(""))	{

                            // remove the device type prefix from the uuid
                            int index = udn.indexOf(deviceString);
                            // The id starts right after the first occurrence of the prefix within
                            // the UDN.
                            uuid = udn.substring(index + deviceString.length());
                        }
                    }
                }
            }
        }
        return uuid;
    }



    /**
     * The order is: cancel the repeat search, set closed under readerTask's lock, then close the
     * socket, which unblocks a waiting receive. Outside the exit state the network stays open, and
     * the reader stays blocked until the next packet arrives; after that packet it sees closed and
     * exits.
     */
    public void stop() {
        Logger.info("", "");
        TimerRegistry.cancelTimer("MSEARCH");

        synchronized (readerTask) {
            closed = true;
        }

        if (network != null)	{
            if (StateMachine.currentState() == StateMachine.STATE_MAIN_APP_PREPARE_TO_EXIT) {
                Logger.info("", "Closing native MulticastSocket");
                network.close();
                network = null;
            }
        }
        // Runs in every case, dropping the listener and emptying the device table.
        Device.close();
    }



    /**
     * Request a pro-active search.
     * <p>
     * The M-SEARCH message is sent three times, then repeated periodically.
     */
    public void search(String searchTarget) throws IOException {
        Logger.info("", "* CSsdp::searchDevices *");
        MSearchMessage msearch = new MSearchMessage(searchTarget);
        Logger.debug("", "Search Message: \n" + msearch.toString());

        // Sends three times, 500 ms apart. An interrupt ends the burst early but still starts the
        // 10-second repeat timer. A null network returns before any timer is set. Calling search
        // again replaces the earlier "MSEARCH" timer.
        for (int i = 0; i < 3; i++) {
            try {
                if (network == null) {
                    return;
                }
                network.send(msearch.toString());
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                break;
            }
        }

        // start a timer for repeat m-search requests every 10 seconds
        TimerRegistry.startTimer("MSEARCH", 10, false, new PeriodicSearchTask(this, msearch));
    } // search

}
