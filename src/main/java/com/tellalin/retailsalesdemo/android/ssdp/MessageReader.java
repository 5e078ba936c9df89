/*
 * Loop for the receive thread started by SsdpClient. It blocks on Network.receive, routes 200 OK
 * search responses to processPacket and NOTIFY messages to handleNotify, and drops anything else.
 * It exits when SsdpClient.closed is set or when receive returns null because the socket was
 * closed.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import com.tellalin.retailsalesdemo.android.main.Logger;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Reads packets from the SSDP socket: responses to earlier m-search requests
 * and NOTIFY announcements.
 */
class MessageReader implements Runnable {

    final SsdpClient client;

    MessageReader(SsdpClient aClient) {
        client = aClient;
    }

    public void run() {

        Logger.info("", "* CSsdp::mReadSsdpMessages::run *");

        boolean done = false;
        while (!done) {
            try {
                // Locks readerTask, the same object that stop() locks while setting closed. The
                // flag is only checked between packets, so a thread blocked in receive wakes only
                // on a new packet or on socket closure.
                synchronized (client.readerTask) {
                    if (client.closed) {
                        done = true;
                        continue;
                    }
                }

                DatagramPacket packet = client.network.receive();
                if (packet == null) {
                    return; // socket closed
                }

                if (MessageFilter.isResponse(packet)) {
                    client.processPacket(packet, false);

                } else if (MessageFilter.isNotify(packet)) {
                    client.handleNotify(packet);
                }

            } catch (IOException ex) {
                // An I/O error is logged and the loop goes on to the next receive.
                ex.printStackTrace();
            }
        }
    } // readSsdpMessages
}
