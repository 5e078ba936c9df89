package com.tellalin.retailsalesdemo.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.tellalin.retailsalesdemo.android.services.ServiceBinder;
import com.tellalin.retailsalesdemo.android.services.SoundTouchService;
import com.tellalin.retailsalesdemo.android.ssdp.Device;
import com.tellalin.retailsalesdemo.android.ssdp.Network;
import com.tellalin.retailsalesdemo.android.ssdp.TimerRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays the host's part for the app under Robolectric: a fresh process, Wi-Fi connected with
 * 127.0.0.1, the system's binding and unbinding of SoundTouchService, the launch through the
 * manifest's launcher activity. It also stands in for the page's script: calls go in through
 * appSend on a bridge thread, and messages come out through runQueue.
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<CGabboMainActivity> controller;
    CGabboMainActivity activity;
    SoundTouchService service;
    /** Every message the page has taken from runQueue, in order. */
    final List<JSONObject> received = new ArrayList<>();
    /** Whether the app held a binding of the service at the last look. */
    private boolean serviceBound;
    /** The service binder of the latest launch; an earlier one's late reports reach nobody. */
    private static ServiceBinder binder;

    AppHost() throws Exception {
        // Each test is a new process: the singletons and timers of an earlier one are gone, and
        // what the earlier one still had running finishes against its own objects first.
        if (AppFactory.getInstance() != null) {
            Thread.sleep(600);
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException endOfTheEarlierProcess) {
                // not this test's
            }
        }
        for (Object timer : new ArrayList<Object>(TimerRegistry.timers.keySet())) {
            TimerRegistry.cancelTimer((String) timer);
        }
        Field instance = AppFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (AppFactory.getInstance() != null) {
            Field network = AppFactory.class.getDeclaredField("network");
            network.setAccessible(true);
            if (network.get(AppFactory.getInstance()) != null) {
                ((Network) network.get(AppFactory.getInstance())).close();
            }
        }
        instance.set(null, null);
        if (binder != null) {
            binder.registerListener(null, null);
        }
        Device.close();
        JavaScriptInterface.closeSockets();
        AppFactory.init(app);
        StateMachine.running = false;
        StateMachine.paused = false;
        WifiStateChange.jmDnsDisabled = false;
        MainActivityHelper.ready = false;
        setWifi(true, "Home");
        service = Robolectric.setupService(SoundTouchService.class);
        binder = (ServiceBinder) service.onBind(new Intent(app, SoundTouchService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundTouchService.class), binder);
    }

    /** Wi-Fi as the system reports it: connected to ssid with 127.0.0.1, or down. */
    void setWifi(boolean connected, String ssid) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(info).setSSID("\"" + ssid + "\"");
        }
        shadowOf(wifiManager).setConnectionInfo(info);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
    }

    /** Launches the app and waits until the WebView has loaded index.html. */
    AppHost launch() {
        controller = Robolectric.buildActivity(CGabboMainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> loadedUrl() != null && loadedUrl().contains("index.html?"));
        return this;
    }

    WebView webView() {
        return AppFactory.getInstance().getBridge().getWebView();
    }

    String loadedUrl() {
        WebView webView = webView();
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    JavaScriptInterface bridge() {
        return AppFactory.getInstance().getJsInterface();
    }

    /** The page's Native.appSend(json), made on a bridge thread as a WebView makes it. */
    void send(String json) {
        Thread thread = new Thread(() -> bridge().appSend(json));
        thread.start();
        waitFor(() -> !thread.isAlive());
    }

    /** Runs the main looper for a while, taking the page's messages as they come. */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the first message not yet taken that matches, and takes it. */
    JSONObject await(Predicate<JSONObject> match) {
        JSONObject[] found = {null};
        waitFor(() -> {
            for (int i = 0; i < received.size(); i++) {
                if (match.test(received.get(i))) {
                    found[0] = received.remove(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Predicate<JSONObject> method(String name) {
        return m -> name.equals(m.optString("method"));
    }

    static Predicate<JSONObject> id(int id) {
        return m -> m.has("result") && m.optInt("id", -1) == id;
    }

    boolean anyReceived(Predicate<JSONObject> match) {
        drain();
        return received.stream().anyMatch(match);
    }

    /** The page's runQueue: takes every queued message. */
    void drain() {
        try {
            if (AppFactory.getInstance() == null || AppFactory.getInstance().getMainActivity() == null) {
                return;
            }
            JSONArray messages = new JSONObject(bridge().runQueue()).optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                received.add(messages.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The system's part of an unbind: once the app's binding is gone, the service's onUnbind. */
    private void unbindWhenReleased() {
        boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
        if (serviceBound && !bound) {
            service.onUnbind(new Intent(app, SoundTouchService.class));
        }
        serviceBound = bound;
    }

    /** Runs the main looper and the page's queue until the condition holds, 40 s at the most. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            unbindWhenReleased();
            drain();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
