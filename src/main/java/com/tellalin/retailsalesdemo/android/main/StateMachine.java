/*
 * Keeps the app's lifecycle, service, SSDP and wifi status in static fields and reacts to numbered
 * events passed to setState, which drives the service controller, the bridge callbacks and the
 * wifi watcher. init must run first, because most setState branches use the references it caches.
 * Service callbacks arrive through onServiceState, which maps status codes to SSDP events. getData
 * and putData keep string settings in private SharedPreferences. setState is synchronized, so
 * events coming from worker threads and callbacks are applied one at a time.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.websocket.client.WebSocketConnection;

import java.util.HashMap;
import java.util.Map;

/************************************************************
 * Application state machine.
 */
public class StateMachine {

    /**
     * These references stay null until init runs.
     */
    private static AppFactory app;
    private static CGabboMainActivity mainActivity;
    private static MainActivityHelper callbacks;
    static GabboServiceController ssdpController;

    // CONSTANTS:
    private static final int STATE_NOT_STARTED = -1;
    /**
     * Events and states share one int space, grouped as -1, 0, 4 and 99 for the lifecycle, the 40s
     * for orientation, the 50s for SSDP, the 60s for wifi and the 70s for the service. setState
     * switches on these values, so each one must stay distinct.
     */
    static final int STATE_MAIN_APP_INIT = 0;
    public static final int STATE_MAIN_APP_PREPARE_TO_EXIT = 99;
    private static final int STATE_WIFI_STOPPED = 60;
    private static final int STATE_WIFI_STARTED = 61;
    static final int STATE_DIALOG_NONE = 40;
    private static final int STATE_DIALOG_NETWORK_RETRY = 41;
    static final int STATE_GABBO_SERVICE_STARTED = 71;
    private static final int STATE_GABBO_SERVICE_STOPPED = 72;
    private static final int STATE_SSDP_STARTED = 51;
    private static final int STATE_SSDP_STOPPED = 50;
    static final int STATE_ACTIVITY_ONDESTROY = 4;

    // Initialize:
    private static int wifiState = STATE_WIFI_STOPPED;
    /**
     * Only setState writes these fields. state takes only the values -1, 0, 99 and 4, and
     * ssdpState changes only through the SSDP_STARTED and SSDP_STOPPED events.
     */
    private static int state = STATE_NOT_STARTED;
    private static int ssdpState = STATE_SSDP_STOPPED;
    private static int serviceState = STATE_GABBO_SERVICE_STOPPED;

    public static Map additionalHeaders = new HashMap<>();
    public static boolean running = false;
    /**
     * KeyboardVisibilityListener sets this flag so that it sends the hidden event only on the
     * transition.
     */
    public static boolean keyboardVisible = false;
    public static boolean ssdpFlag = false;
    public static boolean newGuiInstalled = false;
    public static boolean paused = false;
    public static int oauthRequestId = -1;

    /**
     * Retrieves the stored string value for the given key.
     *
     * @param { string } key
     **/
    static String getData (String key) {
        // Returns null when the key has never been stored.
        Logger.info("GBO-STATE", "* StateMachine::getData *");

        // The activity from AppFactory must already exist, because the preferences are opened
        // through it. A key that was never stored returns null.
        SharedPreferences settings = AppFactory.getInstance().getMainActivity().getSharedPreferences("GABBO_PREF", Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    /**
     * Sets class variables.
     **/
    public static void init () {
        app = AppFactory.getInstance();
        mainActivity = app.getMainActivity();
        callbacks = app.getBridge();
        ssdpController = app.getServiceController();
    }

    /**
     * State Events Dispatcher.
     *
     * @param { int } value
     **/
    public static synchronized void setState (int value) {
        Logger.info("GBO-STATE", "* StateMachine::toState *");

        switch (value) {

            case STATE_NOT_STARTED:
                Logger.info("GBO-STATE", "* STATE = MAIN_INVALID *");
                state = STATE_NOT_STARTED;
                break;

            case STATE_MAIN_APP_INIT:
                Logger.info("GBO-STATE", "* STATE = MAIN_INIT *");

                // This unblocks WebSocket creation, which the exit branch blocks, so a restart
                // after prepare-to-exit can open sockets again.
                WebSocketConnection.setCreationBlocked(false);

                // The bridge is initialized first, then the controller with the bridge as its
                // callback target. The service then starts on its own thread, so setState returns
                // without waiting for it.
                callbacks.initialize();
                ssdpController.initialize(callbacks);
                state = STATE_MAIN_APP_INIT;
                ServiceStarter startSSDP = new ServiceStarter();
                new Thread(startSSDP).start();
                break;

            case STATE_MAIN_APP_PREPARE_TO_EXIT:
                Logger.info("GBO-STATE", "* STATE = MAIN_PREPARE_TO_EXIT *");

                // state is set before the nested SSDP_STOPPED event so that branch sees the exit
                // and stops the service. The static lock is reentrant, so this recursive
                // synchronized call does not deadlock.
                state = STATE_MAIN_APP_PREPARE_TO_EXIT;
                AppFactory.getInstance().getWifiStateChange().stop();
                WebSocketConnection.setCreationBlocked(true);
                running = false;
                ssdpController.prepareForExit();
                setState(STATE_SSDP_STOPPED);

                callbacks.exitService();

                AppFactory.getInstance().getNativeMessageQueue().stopTimer();
                AppFactory.getInstance().getNativeMessageQueue().clear();
                break;

            case STATE_SSDP_STOPPED:
                Logger.info("GBO-STATE", "* STATE = SSDP_STOPPED *");
                ssdpState = STATE_SSDP_STOPPED;
                // When the app is not exiting, an SSDP stop only updates ssdpState.
                if ( state == STATE_MAIN_APP_PREPARE_TO_EXIT ) ssdpController.stopService();
                break;

            case STATE_SSDP_STARTED:
                Logger.info("GBO-STATE", "* STATE = SSDP_STARTED *");
                ssdpState = STATE_SSDP_STARTED;
                break;

            case STATE_GABBO_SERVICE_STARTED:
                Logger.info("GBO-STATE", "* STATE = SERVICE_STARTED *");
                // SSDP is started as soon as the service is up. ssdpState changes only when the
                // service later reports code 3 through onServiceState.
                ssdpController.startSSDP();
                AppFactory.getInstance().getWifiStateChange().onServiceStarted();
                serviceState = STATE_GABBO_SERVICE_STARTED;
                break;

            case STATE_GABBO_SERVICE_STOPPED:
                Logger.info("GBO-STATE", "* STATE = SERVICE_STOPPED *");
                AppFactory.getInstance().getWifiStateChange().onServiceStopped();
                serviceState = STATE_GABBO_SERVICE_STOPPED;
                break;

            case STATE_WIFI_STOPPED:
                Logger.info("GBO-STATE", "* STATE = WIFI_STOPPED *");
                wifiState = STATE_WIFI_STOPPED;
                // Both conditions must hold. If the service has not started, or SSDP is already
                // stopped, the controller gets no call.
                if (isServiceStarted() && isSsdpStarted()) {

                    // Stop SSDP:
                    Logger.info("GBO-STATE", "Calling StopSSDP from STATE_WIFI_STOPPED");
                    ssdpController.stopSSDP();
                }
                break;

            case STATE_WIFI_STARTED:
                Logger.info("GBO-STATE", "* STATE = WIFI_STARTED *");
                wifiState = STATE_WIFI_STARTED;
                // SSDP restarts when wifi returns only if the service runs and SSDP is not already
                // up, so it is never started twice.
                if (isServiceStarted() && !isSsdpStarted()) {

                    // Start SSDP
                    Logger.info("GBO-STATE", "Calling startSSDP from STATE_WIFI_STARTED");
                    ssdpController.startSSDP();
                }
                break;

            case STATE_DIALOG_NONE:
                Logger.info("GBO-STATE", "* STATE = POTRAIT MODE LOCKED *");
                // This event only locks the orientation to portrait, and the retry event below
                // locks it to landscape.
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;

            case STATE_DIALOG_NETWORK_RETRY:
                Logger.info("GBO-STATE", "* STATE = LANDSCAPE MODE LOCKED *");
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            case STATE_ACTIVITY_ONDESTROY:
                Logger.info("GBO-STATE", "* STATE = ACTIVITY_ONDESTROY *");
                ssdpController.onDestroy();
                state = STATE_ACTIVITY_ONDESTROY;
                break;

            default:
                Logger.info("GBO-STATE", "* STATE = Unrecognized # " + value);
                break;
        }
    }

    /**
     * Stores a string value under the given key.
     *
     * @param { string } key
     * @param { string } value
     **/
    static void putData (String key, String value) {
        Logger.info("GBO-STATE", "* StateMachine::putData *");

        SharedPreferences settings = AppFactory.getInstance().getMainActivity().getSharedPreferences("GABBO_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a getData call right after it sees the new value.
        editor.commit();
    }

    /**
     * Performs the state changes for service state callbacks.
     *
     * @param { int } Status code.
     **/
    public static void onServiceState (int val) {
        Logger.info("GBO-STATE", "* StateMachine::cbServiceState *");

        // Only codes 3 (SSDP started) and 4 (SSDP stopped) are handled, and any other code is only
        // logged. This method is not synchronized, but both codes go through setState, which is.
        switch (val) {

            case 3:
                Logger.info("GBO-STATE", "* STATE = IServiceCallback.GBO_SERV_SSDP_STARTED *");
                setState(STATE_SSDP_STARTED);
                break;

            case 4:
                Logger.info("GBO-STATE", "* STATE = IServiceCallback.GBO_SERV_SSDP_STOPPED *");
                setState(STATE_SSDP_STOPPED);
                break;

            default:
                Logger.info("GBO-STATE", "* STATE = Unrecognized # " + val);
                break;
        }
    }

    /**
     * Is the service started state?.
     *
     * @return { boolean } Service Started state (is the service really started?).
     **/
    public static boolean isServiceStarted () {
        Logger.info("GBO-STATE", "* StateMachine::isSsdpStarted *");

        return serviceState == STATE_GABBO_SERVICE_STARTED;
    }

    /**
     * Is the SSDP started state?.
     *
     * @return { boolean } SSDP Started state.
     **/
    public static boolean isSsdpStarted () {
        Logger.info("GBO-STATE", "* StateMachine::isSsdpStarted *");

        // This is true only after the service has reported code 3. A startSSDP call alone does not
        // change it.
        return ssdpState == STATE_SSDP_STARTED;
    }

    /**
     * Start Gabbo Service.
     **/
    static void startService () {
        Logger.info("GBO-STATE", "* GabboServiceController::onStart *");
        // This only starts the wifi state watcher from AppFactory.
        AppFactory.getInstance().getWifiStateChange().start();
    }

    /**
     * Gets the current state.
     *
     * @return { int } Current state #.
     **/
    public static int currentState () {
        Logger.info("GBO-STATE", "* StateMachine::currentState *");

        // Returns one of the lifecycle values -1, 0, 99 or 4, never an SSDP, wifi or service
        // state.
        return state;
    }

}
