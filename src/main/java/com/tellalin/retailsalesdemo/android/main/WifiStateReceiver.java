/*
 * Broadcast receiver that carries out WifiStateChange's reactions. On a connectivity change it
 * goes on only if the Wi-Fi state or SSID really changed, settles any pending setSsid request,
 * starts or stops SSDP and JmDNS, then tells the page. On scan results it sends the getNetStats
 * reply if one is pending.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import com.tellalin.retailsalesdemo.android.ssdp.TimerRegistry;

class WifiStateReceiver extends BroadcastReceiver
{
    final WifiStateChange controller;

    WifiStateReceiver(WifiStateChange controller)
    {
        super();
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.info("GBO-WIFISC", "* GabboServiceController::onReceive *");
        String action = intent.getAction();
        if(action != null)
        {
            if(action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE"))
            {
                try
                {
                    // isNetworkDetailsChanged also records the new state, so repeated broadcasts
                    // for the same state stop here.
                    if(!controller.isNetworkDetailsChanged())
                    {
                        return;
                    }
                }
                catch(Exception e)
                {
                    Logger.errorWithException("GBO-WIFISC", "Error while calling isNetworkDetailsChanged!", e);
                    // An exception is treated as no change.
                    return;
                }

                String ssidStr = controller.getCurrentSsid();
                // The request is settled only when both are set; a disconnect, which gives a null
                // SSID, leaves it to the timeout task.
                if(controller.pendingSsid != null && ssidStr != null)
                {
                    if(controller.pendingSsid.equals(ssidStr))
                    {
                        Logger.debug("GBO-WIFISC", "Network changed to setSSID request: " + controller.pendingSsid);
                        controller.sendSetSsidResult(true);
                    }
                    else
                    {
                        Logger.debug("GBO-WIFISC", "Network not changed to setSSID request: " + ssidStr + " expected:" + controller.pendingSsid);
                        // Connected to some other network, so the pending request fails.
                        controller.sendSetSsidResult(false);
                    }
                    // Either way the request has been answered, so its timeout is cancelled.
                    TimerRegistry.cancelTimer("SetSSID");
                }

                GabboServiceController serviceController = AppFactory.getInstance().getServiceController();
                if(controller.isWifiConnected())
                {
                    // Without a service controller this returns before sendNetworkChange, so no
                    // networkChange is sent.
                    if(serviceController == null)
                    {
                        Logger.error("GBO-WIFISC", "service Controller is null cant start SSDP!");
                        return;
                    }
                    else
                    {
                        try
                        {
                            // SSDP starts only when a network exists.
                            if(AppFactory.getInstance().getNetwork() != null)
                            {
                            	Logger.error("GBO-WIFISC", "startSSDP()!");
                                serviceController.startSSDP();
                            }
                        }
                        catch(IOException e)
                        {
                            Logger.errorWithException("GBO-WIFISC", "Error while calling startSSDP!", e);
                        }

                        // JmDNS starts on its own thread after the SSDP attempt, even if that
                        // attempt threw.
                        new Thread(new StartBonjourRunnable(this)).start();
                    }
                }
                else
                {
                    serviceController.stopSSDP();
                }

                // Runs after services are started or stopped, so the page hears of the change only
                // once they are adjusted.
                controller.sendNetworkChange();
            }
            else if(action.equalsIgnoreCase("android.net.wifi.SCAN_RESULTS"))
            {
                // Scan results that no pending request asked for are ignored.
                if(controller.netStatsRequestId != -1)
                {
                    try
                    {
                        controller.sendScanResults(context);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        Logger.errorWithException("GBO-WIFISC", "Problem in creating getNetStats JSON result object!", e);
                        // sendScanResults clears netStatsRequestId only on success, so this error
                        // reply still carries the request's id.
                        controller.sendErrorStatus(controller.netStatsRequestId);
                    }
                }
            }
        }
    }
}
