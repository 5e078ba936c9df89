/*
 * Runs one SSDP search for media renderers on its own thread, working directly on fields shared
 * with SoundTouchService, then reports status code 3 through the service binder.
 */
package com.tellalin.retailsalesdemo.android.services;

import com.tellalin.retailsalesdemo.android.ssdp.SsdpClient;
import com.tellalin.retailsalesdemo.android.main.Logger;

/**
 * This thread will send the SSDP search through SSDPClient
 */
class DiscoveryThread extends Thread {

    final SoundTouchService service;

    DiscoveryThread(SoundTouchService service) {
        this.service = service;
    }

    @Override
    public void run() {
       
        service.discovering = true;

        try {

            if(service.ssdpClient == null) {
                Logger.debug("GBO-SERV", "1. Creating CSsdp");
                // The handler is read only when the client is built, so it must be registered
                // before this point to receive results.
                service.ssdpClient = new SsdpClient(service, service.binder.getDiscoveryHandler());
            }

            Logger.debug("GBO-SERV", "CSsdp created");
            Logger.debug("GBO-SERV", "2. Calling searchDevices");
           
            service.ssdpClient.search("ST:urn:schemas-upnp-org:device:MediaRenderer:1");

            service.binder.dispatchCallback(3);
          
            Logger.debug("GBO-SERV", "3. Message four .... giving the Msearch");

        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag lets a later startDeviceDiscovery retry; after a successful search
            // it stays set until stopDeviceDiscovery clears it.
            service.discovering = false;
        }
    }
}
