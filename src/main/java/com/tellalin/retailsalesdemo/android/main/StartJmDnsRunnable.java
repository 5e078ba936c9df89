/*
 * Body of each periodic JmDNS tick: it starts JmDNS on the app's network unless
 * WifiStateChange.stopJmDns has set the static jmDnsDisabled flag.
 */
package com.tellalin.retailsalesdemo.android.main;

import java.io.IOException;

class StartJmDnsRunnable implements Runnable
{
    final JmDnsPeriodicTask task;

    StartJmDnsRunnable(JmDnsPeriodicTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        try
        {
            if(!WifiStateChange.jmDnsDisabled)
            {
                AppFactory.getInstance().getNetwork().startJmDns();
            }
        }
        catch(IOException e)
        {
            // Only IOException is caught and logged; any other exception ends this worker thread.
            Logger.errorWithException("GBO-WIFISC", "Error while starting Bonjour service!", e);
        }
    }
}
