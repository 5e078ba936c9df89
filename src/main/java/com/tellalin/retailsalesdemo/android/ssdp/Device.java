/*
 * Holds the process-wide table of discovered devices, keyed by UUID, and the single listener that
 * is told when the table changes. Additions go through addDevice, which starts an AddDeviceTask
 * thread. Removals come through removeDevice, which also cancels that UUID's timer; it is called
 * from byebye handling, expiry timers and mDNS removal. Every access to the map synchronizes on
 * the map itself, and getDeviceList copies the map under that lock so callers get a snapshot of
 * {uuid, name} pairs.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import com.tellalin.retailsalesdemo.android.main.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Device {


    private String name;
    private String uuid;

    // Associates a device UUID to its Device.
    static Map devices = new HashMap();

    /**
     * Only one listener is held at a time: registerListener overwrites it, and unregisterListener
     * and close clear it.
     */
    static DeviceListListener listener = null;

    private Device(String aName, String aUuid) {
        name = aName;
        // The stored UUID is upper-cased, but the map key stays exactly as passed to addDevice, so
        // getUuid may differ in case from the key.
        uuid = aUuid != null ? aUuid.toUpperCase() : aUuid;
    }

    public static Device create(String aName, String anUuid) {
        return new Device(aName, anUuid);
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public static void registerListener(DeviceListListener aListener) {
        Logger.info("", "* CSsdp::registerListener *");
        listener = aListener;
    }

    /**
     * An unknown UUID is ignored entirely, with no listener call and no timer cancel.
     */
    public static void removeDevice(String aUuid) {
        Logger.info("", "* CSsdp::removeDevice *");

        synchronized (devices) {
            if (devices.containsKey(aUuid)) {
                Logger.info("", "Remove " + devices.get(aUuid) + "[" + aUuid + "]");
                devices.remove(aUuid);
                if (listener != null)
                    listener.onDeviceListChanged();

                Logger.info("", "Device List after removing a device: \n");
                Logger.info("", devices.toString());

                // This stops a pending expiry timer after a byebye or mDNS removal. When the call
                // comes from that timer itself, it just drops the registry entry.
                TimerRegistry.cancelTimer(aUuid);
            }
        }
    }

    public static void addDevice(String aReceivedMessage, String aUuid, int aCacheControl, String aHostAddress) {
        Logger.info("", "* CSsdp::addDevice *");

        // Null or empty UUIDs are dropped. Each accepted call starts a new thread named after the
        // UUID, so the map update is asynchronous and the caller does not wait for it.
        if (aUuid != null && !aUuid.equals(""))	{
            Thread worker = new Thread(
                    new AddDeviceTask(aReceivedMessage, aUuid, aCacheControl, aHostAddress),
                    aUuid);
            worker.start();
        }
    }

    public static void unregisterListener() {
        Logger.info("", "* CSsdp::unregisterListener *");
        listener = null;
    }

    /**
     * Unregisters the listener and empties the map. Removal timers already scheduled stay in
     * TimerRegistry; when they fire, removeDevice finds no entry and does nothing.
     */
    public static void close() {
        Logger.info("", "* close() *");
        unregisterListener();

        if (devices != null) {
            Logger.info("", "Clearing native device list");
            synchronized (devices) {
                devices.clear();
            }
        }
    }

    public static List getDeviceList() {
        Logger.info("", "* CSsdp::getDeviceList *");
        List returnedArray = null;
        Collection values = null;
        Collection keys = null;

        // Values and keys are both copied inside one lock so they reflect the same map state. The
        // entry arrays are then built outside the lock.
        synchronized (devices) {
            values = new ArrayList(devices.values());
            keys = new ArrayList(devices.keySet());
        }

        if (values == null || keys == null)  {
            return null;
        }

        Iterator valueIterator = values.iterator();
        Iterator keyIterator = keys.iterator();
        returnedArray = new ArrayList();
        Device dev = null;
        while (valueIterator.hasNext() && keyIterator.hasNext()) {
            dev = (Device)valueIterator.next();

            String ipaddr = dev.getName();

            String []entry = new String[2];
            entry[0] = dev.getUuid();
            entry[1] = ipaddr;
            returnedArray.add(entry);
        }
        return returnedArray;
    }

    @Override
    public String toString() {
        return "" + name + " UUID: " + uuid;
    }
}
