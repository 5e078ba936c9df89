/*
 * Android bound service that runs SSDP device discovery for a client. Start and stop requests
 * arrive through the single ServiceBinder made in onBind; starting spawns a DiscoveryThread that
 * fills ssdpClient and sets discovering, which stopping clears. Stopping and unbinding always send
 * status code 4.
 */
package com.tellalin.retailsalesdemo.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tellalin.retailsalesdemo.android.ssdp.SsdpClient;
import com.tellalin.retailsalesdemo.android.main.AppFactory;
import com.tellalin.retailsalesdemo.android.main.Logger;

public class SoundTouchService extends Service {
   
    SsdpClient ssdpClient;
    
    boolean discovering = false;
    ServiceBinder binder = null;

    synchronized void startDeviceDiscovery(){
        Logger.info("GBO-SERV", "* SoundTouchService::startDeviceDiscovery *");
        // Without WiFi the request is ignored and no status code is sent.
        if( !AppFactory.getInstance().getWifiStateChange().isWifiEnabled() ){
            Logger.info("GBO-SERV", "WiFi is not enabled!");
            return;
        }
        // The flag is set by the discovery thread itself, so a start after an earlier successful
        // search does nothing until stopDeviceDiscovery clears the flag.
        if( discovering == false ){
            Logger.info("GBO-SERV", "Starting Device Discovery");
            DiscoveryThread discoveryThread = new DiscoveryThread(SoundTouchService.this);
            discoveryThread.start();
        }
    }

    synchronized void stopDeviceDiscovery(){
        Logger.info("GBO-SERV", "* SoundTouchService::stopDeviceDiscovery *");
        if( discovering ){
            Logger.info("GBO-SERV", "Stopping Device Discovery");
            if(ssdpClient != null){
                ssdpClient.stop();
            }
            // Nulling the client makes the next DiscoveryThread build a new one with the currently
            // registered handler.
            ssdpClient = null;
            discovering = false;
        }
        binder.dispatchCallback( 4 );
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("GBO-SERV", "* SoundTouchService::onBind *");
        if(binder == null){
            binder = new ServiceBinder(this);
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("GBO-SERV", "* SoundTouchService::onCreate *");
    }

    @Override
    public void onDestroy() {
        Logger.info("GBO-SERV", "* SoundTouchService::onDestroy *");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("GBO-SERV", "* SoundTouchService::onStartCommand *");
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info("GBO-SERV", "* SoundTouchService::onUnbind *");
        if (discovering) {
            stopDeviceDiscovery();
        } else {
            binder.dispatchCallback(4);
        }
        stopSelf();
        // Returning false means onRebind will not be called for later binds.
        return false;
    }
}
