/*
 * Orders scan results from strongest signal to weakest by passing the levels to
 * WifiManager.compareSignalLevel in swapped order.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Comparator;

class ScanResultComparator implements Comparator
{
    final WifiStateChange wifiStateChange;

    ScanResultComparator(WifiStateChange wifiStateChange)
    {
        this.wifiStateChange = wifiStateChange;
    }

    public int compareSignalLevel(ScanResult o1, ScanResult o2) {
        // E.g. o1 at -50 dBm and o2 at -70 dBm gives compareSignalLevel(-70, -50), which is
        // negative, so o1 sorts first.
        return WifiManager.compareSignalLevel(o2.level, o1.level);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareSignalLevel((ScanResult)o1, (ScanResult)o2);
    }
}
