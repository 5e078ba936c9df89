/*
 * Starts JmDNS on the app's network from a worker thread that WifiStateReceiver spawns on connect
 * and logs any IOException; unlike StartJmDnsRunnable, it does not check jmDnsDisabled.
 */
package com.tellalin.retailsalesdemo.android.main;

import java.io.IOException;

class StartBonjourRunnable implements Runnable
{
    final WifiStateReceiver receiver;

    StartBonjourRunnable(WifiStateReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void run()
    {
        try
        {
            AppFactory.getInstance().getNetwork().startJmDns();
        }
        catch(IOException e)
        {
            Logger.errorWithException("GBO-WIFISC", "Error while starting Bonjour service!", e);
        }
    }
}
