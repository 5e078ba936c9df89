/*
 * Timer task that starts a fresh thread running StartJmDnsRunnable on every tick, so the JmDNS
 * start runs off the timer's thread; WifiStateChange.startJmDns schedules it.
 */
package com.tellalin.retailsalesdemo.android.main;

import java.util.TimerTask;

class JmDnsPeriodicTask extends TimerTask
{
    final WifiStateChange wifiStateChange;

    JmDnsPeriodicTask(WifiStateChange wifiStateChange)
    {
        super();
        this.wifiStateChange = wifiStateChange;
    }

    @Override
    public void run()
    {
        try
        {
            Logger.debug("GBO-WIFISC", "Periodic JmDNS instance!");
            Thread thread = new Thread(new StartJmDnsRunnable(this));
            thread.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
