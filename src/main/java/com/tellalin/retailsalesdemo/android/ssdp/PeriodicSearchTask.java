/*
 * TimerTask that resends the same M-SEARCH text each time SsdpClient's repeating "MSEARCH" timer
 * fires.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import com.tellalin.retailsalesdemo.android.main.Logger;

import java.io.IOException;
import java.util.TimerTask;

class PeriodicSearchTask extends TimerTask {

    final MSearchMessage message;
    final SsdpClient client;

    PeriodicSearchTask(SsdpClient client, MSearchMessage aMessage) {
        this.client= client;
        message = aMessage;
    }

    public void run() {
        try {
            Logger.debug("", "Periodic MSEARCH message!");
            // Network is checked on each run because stop() may have set it to null. Send errors
            // are logged, and later runs still happen.
            if (client.network != null) {
                client.network.send(message.toString());
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
    }
}
