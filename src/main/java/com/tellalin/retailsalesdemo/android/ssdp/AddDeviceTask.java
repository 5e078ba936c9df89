/*
 * Runs on its own worker thread to put a discovered device into the shared Device.devices map and
 * start its expiry timer. Under the map's lock it either re-arms the timer for a UUID already
 * present, or creates, stores and announces a new Device and then schedules a RemoveDeviceTask
 * keyed by that UUID.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import com.tellalin.retailsalesdemo.android.main.Logger;

class AddDeviceTask implements Runnable {

    /**
     * The fields are package-visible so that RemoveDeviceTask can read uuid when its timer fires.
     */
    String location;
    String uuid;
    int maxAge;
    String host;

    AddDeviceTask(String aLocation, String anUuid, int aMaxAge, String aHost) {
        Logger.info("", "* CSsdp::updateDevice::updateDevice *");

        location = aLocation;
        uuid = anUuid;
        host = aHost;
        maxAge = aMaxAge;
    }

    /**
     * Timers are keyed by uuid, and TimerRegistry cancels any timer of the same name before
     * starting one. Rescheduling for a known device therefore replaces its pending removal and
     * moves expiry maxAge seconds forward. A value of -1, which the mDNS path passes, keeps the
     * entry until an explicit removal.
     */
    private void scheduleRemoval() {
        // never schedule removal if maxAge is -1
        if (maxAge != -1) {
            TimerRegistry.scheduleTimer(uuid, maxAge, new RemoveDeviceTask(this));
        }
    }

    @Override
    public void run() {
        Logger.info("", "* CSsdp::updateDevice::run *");
        try {
            synchronized (Device.devices) {
                Logger.debug("", "Will Add Device [" + location + "][" + uuid + "]");
                // extract required data and update the devices list
                Device dev = null;
                // A repeat announcement for a known UUID only refreshes the expiry. The map and
                // the listener are left untouched.
                if (Device.devices.containsKey(uuid)) {
                    scheduleRemoval();
                }
                else {
                    // host becomes the Device name, which getDeviceList later reports as the
                    // address entry.
                    dev = Device.create(host, uuid);
                    if (dev != null) {
                        Logger.info("", "Add " + dev + "[" + location + "][" + uuid + "]");
                        Device.devices.put(uuid, dev);
                        if (Device.listener != null) {
                            Device.listener.onDeviceListChanged();
                        }

                        Logger.info("", "Device List after adding a device: \n");
                        Logger.info("", Device.devices.toString());
                        scheduleRemoval();
                    }
                }
            }
        }
        catch (Exception ex) {
            // fail gracefully
        }
    }
}
