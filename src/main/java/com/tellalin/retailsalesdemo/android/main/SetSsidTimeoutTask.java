/*
 * Timeout for one setSsid request: when it fires, it reports failure only if that request is still
 * the pending one.
 */
package com.tellalin.retailsalesdemo.android.main;

import java.util.TimerTask;

class SetSsidTimeoutTask extends TimerTask
{
    final WifiStateChange wifiStateChange;
    final int requestId;

    SetSsidTimeoutTask(WifiStateChange wifiStateChange, int requestId)
    {
        super();
        this.wifiStateChange = wifiStateChange;
        this.requestId = requestId;
    }

    @Override
    public void run()
    {
        // sendSetSsidResult resets setSsidRequestId to -1, so the timeout of a request 7 that was
        // already answered or replaced does nothing.
        if(requestId == wifiStateChange.setSsidRequestId)
        {
            Logger.debug("GBO-WIFISC", "setSSID not connected, re-enabling networks");
            wifiStateChange.sendSetSsidResult(false);
        }
    }
}
