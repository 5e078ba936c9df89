package com.tellalin.retailsalesdemo.android.ssdp;

import com.tellalin.retailsalesdemo.android.main.Logger;

/**
 * Listens for mDNS service events and updates the device list.
 */
class NetworkServiceListener implements a.a.i {

    final Network network;

    NetworkServiceListener(Network aNetwork) {
        network = aNetwork;
    }

    @Override
    public void a(a.a.f event) {
        a.a.g si = event.d();

        String[] ipAddressArr = si.f();
        if (ipAddressArr.length < 1) {
            return;
        }

        String mac = network.extractMac(si);
        if (mac == null) {
            return;
        }

        Logger.debug("", "serviceResolved for device " + si.c());

        int port = si.i();

        String strLocation = "http://" + ipAddressArr[0] + ":" + port + "" + mac;

        Logger.debug("", strLocation);

        Device.addDevice(strLocation, mac, -1, ipAddressArr[0]);
    }

    @Override
    public void b(a.a.f event) {
        a.a.g si = event.d();
        String mac = network.extractMac(si);
        if (mac != null) {
            Logger.verbose("", "serviceRemoved for device " + si.c());
            Device.removeDevice(mac);
        }
    }

    @Override
    public void c(a.a.f event) {
        Logger.warn("", "serviceAdded for device " + event.d().c());
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // nothing to do
        }
        network.jmDns.a(event.b(), event.c(), 1L);
    }


}
