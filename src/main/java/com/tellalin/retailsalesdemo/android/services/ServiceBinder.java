/*
 * Gives a bound client its handle on SoundTouchService: the client registers a status callback and
 * a device-list handler, starts and stops SSDP discovery through the service, and reads the
 * discovered devices. The service and its discovery thread call back into it to fetch the handler
 * and to report status codes.
 */
package com.tellalin.retailsalesdemo.android.services;

import android.os.Binder;

import com.tellalin.retailsalesdemo.android.ssdp.Device;
import com.tellalin.retailsalesdemo.android.ssdp.DeviceListListener;
import com.tellalin.retailsalesdemo.android.main.Logger;

import java.util.List;

public class ServiceBinder extends Binder {

    private DeviceListListener discoveryHandler;
    private ServiceCallback listener;
    private SoundTouchService service;
    
    ServiceBinder(SoundTouchService service){
        Logger.info("GBO-SVBND", "* GabboServiceBinder::GabboServiceBinder *");
        this.service = service;
    }
    
    DeviceListListener getDiscoveryHandler(){
        return this.discoveryHandler;
    }

    void dispatchCallback(int code) {
        Logger.info("GBO-SVBND", "* GabboServiceBinder::callback code: " + code);
        // Codes sent before registerListener, or while no listener is set, are dropped without
        // notice.
        if(this.listener != null){
            listener.onStatusChanged(code);
        }
    }

    public void registerListener(ServiceCallback listener, DeviceListListener handler){
        Logger.info("GBO-SVBND", "* GabboServiceBinder::registerListener *");
        this.listener = listener;
        // The handler is passed to SsdpClient only when the discovery thread builds a new client,
        // on the first start or after stopSsdp has cleared the old one.
        this.discoveryHandler = handler;
    }

    public void startSsdp(){
        Logger.info("GBO-SVBND", "* GabboServiceBinder::StartSSDP *");
        service.startDeviceDiscovery();
    }

    public void stopSsdp(){
        Logger.info("GBO-SVBND", "* GabboServiceBinder::StopSSDP *");
        service.stopDeviceDiscovery();
    }

    @SuppressWarnings("rawtypes")
    public List getDevices(){
        return Device.getDeviceList();
    }
}
