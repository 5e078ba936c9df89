/*
 * Callback that Device invokes after an entry is added to or removed from the device map.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

public interface DeviceListListener {
    void onDeviceListChanged();
}
