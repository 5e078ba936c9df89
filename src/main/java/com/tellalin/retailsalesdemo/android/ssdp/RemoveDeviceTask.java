/*
 * One-shot expiry task: when its max-age timer fires, it removes the device using the UUID of the
 * AddDeviceTask that scheduled it.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import java.util.TimerTask;

class RemoveDeviceTask extends TimerTask {

    final AddDeviceTask addTask;

    RemoveDeviceTask(AddDeviceTask anAddTask) {
        addTask = anAddTask;
    }

    @Override
    public void run() {
        Device.removeDevice(addTask.uuid);
    }
}
