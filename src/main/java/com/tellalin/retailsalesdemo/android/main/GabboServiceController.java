package com.tellalin.retailsalesdemo.android.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tellalin.retailsalesdemo.android.ssdp.DeviceListListener;
import com.tellalin.retailsalesdemo.android.services.ServiceBinder;
import com.tellalin.retailsalesdemo.android.services.ServiceCallback;
import com.tellalin.retailsalesdemo.android.services.SoundTouchService;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class controls the communication (binding) with the service thread
 * 
 */
public class GabboServiceController implements ServiceConnection, DeviceListListener, ServiceCallback {

    /**
     * Static, so it is shared by every controller. initialize clears it and prepareForExit sets
     * it; while it is set, device list changes are not forwarded to the web view.
     */
    private static boolean exiting = false;

    private MainActivityHelper listener;
    private AppFactory appFactory;
    private ServiceBinder binder = null;
    private Context context;

    /**
     * Call initialize before startService or stopService, because context stays null until then.
     */
    GabboServiceController() {
        Logger.info("GBO-SVCON", "* GabboServiceController::GabboServiceController *");
    }

    /**
     * Builds a JSON object with the given method and the current device list
     * as params. Returns null if the binder or the device list is missing.
     */
    private JSONObject buildRequest(String method) {
        // Stays null when there is no binder, when getDevices returns null, or when a
        // JSONException is caught. An empty device list still gives a request, with an empty
        // params array.
        JSONObject request = null;
        Logger.info("GBO-SVCON", "* GabboServiceController::updateLocalDeviceList *");
        if (binder == null) {
            Logger.info("GBO-SVCON", "* mBinder is null *");
        } else {
            try {
                JSONObject jsonObj = new JSONObject();
                JSONArray arr = new JSONArray();
                List<String[]> deviceMap = this.binder.getDevices();
                if (deviceMap != null) {
                    for (String[] entry : deviceMap) {
                        JSONObject io = new JSONObject();
                        io.put("uID", entry[0]);
                        io.put("ip", entry[1]);
                        arr.put(io);
                    }
                    jsonObj.put("method", method);
                    jsonObj.put("params", arr);
                    request = jsonObj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return request;
    }

    /**
     * Closes all the active web sockets
     */
    private void closeWebSockets() throws IOException {
        Logger.info("GBO-SVCON", "* GabboServiceController::closeWebSockets *");

        JavaScriptInterface.closeSockets();
        Logger.debug("GBO-SVCON", "Done closing all the websockets");
    }

    private void onExit() {
        Logger.info("GBO-SVCON", "* GabboServiceController::exit *");
    }

    void startService() {
        Logger.info("GBO-SVCON", "* GabboServiceController::startService *");
        Intent service = new Intent(context, SoundTouchService.class);
        // The service is started before binding because bindService gets flags 0, without
        // BIND_AUTO_CREATE. The binding alone therefore does not create the service and connects
        // only once the started service is running.
        Logger.debug("GBO-SVCON", "Started service " + context.startService(service));

        // ok, let's bind
        boolean bound = context.bindService(service, this, 0);
        Logger.info("GBO-SVCON", "*********** bindService returned " + Boolean.toString(bound));
    }

    /**
     * Forwards the service state to the state machine.
     */
    @Override
    public void onStatusChanged(int statusCode) {
        Logger.info("GBO-SVCON", "* GabboServiceController::callback *");
        StateMachine.onServiceState(statusCode);
    }

    void initialize(MainActivityHelper l) {
        Logger.info("GBO-SVCON", "* GabboServiceController::initialize *");

        exiting = false;
        appFactory = AppFactory.getInstance();
        listener = l;
        context = appFactory.getMainActivity().getApplicationContext();
    }

    void stopService() {
        Logger.info("GBO-SVCON", "* GabboServiceController::stopService *");
        Logger.info("GBO-SVCON", "Attempting to Unbind service");
        try {
            // Unbinding when not bound throws. That is logged here so the stopService call below
            // still runs.
            context.unbindService(this);
        } catch (Exception e) {
            Logger.info("GBO-SVCON",
                    "WARNING: Unbinding of Service failed. Error: " + e.getMessage());
        }

        Logger.info("GBO-SVCON", "Attempting to Stop service");
        try {
            Intent intent = new Intent(context, SoundTouchService.class);
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startSSDP() {
        Logger.info("GBO-SVCON", "* GabboServiceController::startSSDP *");
        if (this.binder == null) {
            Logger.info("GBO-SVCON", "* mBinder is null *");
        } else {
            this.binder.startSsdp();
        }
    }

    public void stopSSDP() {
        Logger.info("GBO-SVCON", "* GabboServiceController::stopSSDP *");
        if (this.binder == null) {
            Logger.info("GBO-SVCON", "* mBinder is null *");
        } else {
            this.binder.stopSsdp();
        }
    }

    /**
     * The {@link #onDeviceListChanged()} method is called when the device list
     * is modified.
     */
    @Override
    public void onDeviceListChanged() {
        Logger.info("GBO-SVCON", "* GabboServiceController::onDeviceListChanged *");
        // Ignored once prepareForExit has run, because the web sockets are being closed.
        if (exiting) {
            Logger.info("GBO-SVCON",
                    "preparing for exit is true. Call to refreshUiWithDeviceList() not honored!");
        } else {
            JSONObject request = buildRequest("devices");

            // Nothing is sent when the request could not be built or when initialize has not yet
            // supplied a listener.
            if (request != null) {
                if (listener != null) {
                    listener.sendToJs(request);
                }
            }
        }
    }

    /**
     * Sends the current device list to the web view now.
     */
    void requestDeviceList() {
        onDeviceListChanged();
    }

    /**
     * When app prepares for exit it closes all open sockets and avoids making
     * calls that won't be successful
     */
    void prepareForExit() {
        Logger.info("GBO-SVCON", "* GabboServiceController::prepareForExit *");
        // Set before the sockets are closed, so device list changes that arrive meanwhile are
        // dropped instead of sent. Errors while closing are only printed.
        exiting = true;
        try {
            closeWebSockets();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the exit hook when the controller is destroyed
     */
    protected void onDestroy() {
        Logger.info("GBO-SVCON", "* GabboServiceController::onDestroy *");
        onExit();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.info("GBO-SVCON", "* GabboServiceController::onServiceConnected *");

        // The cast requires the service to hand back a ServiceBinder from its binding.
        this.binder = (ServiceBinder) service;
        // Registers this object as both the device list listener and the status callback. A
        // reconnect after onServiceDisconnected registers it again on the new binder.
        this.binder.registerListener(this, this);

        Logger.info("GBO-SVCON", "*********** binder GOT " + this.binder);

        // The state is set only after binder is assigned, so code reacting to it can use startSSDP
        // and stopSSDP.
        StateMachine.setState(StateMachine.STATE_GABBO_SERVICE_STARTED);
    }

    /**
     * Called when a connection to the Service has been lost. This typically
     * happens when the process hosting the service has crashed or been killed.
     * This does not remove the ServiceConnection itself -- this binding to the
     * service will remain active, and you will receive a call to
     * onServiceConnected when the Service is next running.
     * 
     * @param name
     *            The concrete component name of the service that has been
     *            disconnected.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.info("GBO-SVCON", "* GabboServiceController::onServiceDisconnected *");
        // With binder null, startSSDP, stopSSDP and buildRequest log and do nothing until
        // onServiceConnected runs again.
        this.binder = null;
    }
}
