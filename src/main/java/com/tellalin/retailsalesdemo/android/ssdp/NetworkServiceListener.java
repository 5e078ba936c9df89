/*
 * Feeds mDNS events into the device table. An added service triggers a resolve request; a resolved
 * service is added with its MAC as the key and no expiry; a removed service is dropped by the same
 * MAC.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import com.tellalin.retailsalesdemo.android.main.Logger;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Listens for mDNS service events and updates the device list.
 */
class NetworkServiceListener implements ServiceListener {

    final Network network;

    NetworkServiceListener(Network aNetwork) {
        network = aNetwork;
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        ServiceInfo si = event.getInfo();

        String[] ipAddressArr = si.getHostAddresses();
        // A service with no address, or with no MAC in its TXT record, is ignored. The MAC becomes
        // the device key.
        if (ipAddressArr.length < 1) {
            return;
        }

        String mac = network.extractMac(si);
        if (mac == null) {
            return;
        }

        Logger.debug("", "serviceResolved for device " + si.getName());

        int port = si.getPort();

        String strLocation = "http://" + ipAddressArr[0] + ":" + port + "" + mac;

        Logger.debug("", strLocation);

        Device.addDevice(strLocation, mac, -1, ipAddressArr[0]);
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        ServiceInfo si = event.getInfo();
        String mac = network.extractMac(si);
        if (mac != null) {
            Logger.verbose("", "serviceRemoved for device " + si.getName());
            // Uses the same MAC key that serviceResolved stored.
            Device.removeDevice(mac);
        }
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        Logger.warn("", "serviceAdded for device " + event.getInfo().getName());
        try {
            // Waits half a second on the listener's thread, then asks mDNS to resolve the service
            // with a 1 ms timeout. Resolved details arrive later through serviceResolved.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // nothing to do
        }
        network.jmDns.requestServiceInfo(event.getType(), event.getName(), 1L);
    }


}
