package com.tellalin.retailsalesdemo.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Speakers;

/**
 * The start: runs the app as a phone launches it, with Robolectric as the Android host and two
 * stand-in speakers on 127.0.0.1. Each line read from standard input goes to the bridge as the
 * page's Native.appSend(line); each message the page takes from runQueue is printed, and so is
 * each activity that the app starts. The Wi-Fi holds a scan list and connects to the network that
 * the app switches to. It runs until standard input ends. Run it with: bash start.sh
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String END = "";
    /** The network that the host has connected the app to. */
    private String ssid = "Home";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Speakers speakers = new Speakers(InetAddress.getByName("127.0.0.1"));
        for (String mac : new String[] {"A0B1C2D3E4F5", "0C1D2E3F4A5B"}) {
            System.out.println("speaker " + mac + " at " + speakers.add(mac));
        }
        AppHost host = new AppHost().launch();
        System.out.println("loaded " + host.loadedUrl());
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(ssid, "00:00:00:00:00:01", "", -45, 2412),
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:02", "", -70, 2437)));

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
                lines.put(END);
            } catch (Exception e) {
                lines.add(END);
            }
        });
        reader.setDaemon(true);
        reader.start();

        for (String line = lines.poll(); line != END; line = lines.poll(100, TimeUnit.MILLISECONDS)) {
            if (line != null && !line.trim().isEmpty()) {
                System.out.println("page -> " + line);
                host.send(line);
            }
            followSwitch(host, wifi);
            print(host);
        }
        host.runFor(3000);
        print(host);
        speakers.close();
    }

    /**
     * The system's part of a switch: Robolectric's reconnect takes the enabled network into the
     * connection info; the host connects to it with 127.0.0.1 and broadcasts the change.
     */
    private void followSwitch(AppHost host, WifiManager wifi) throws Exception {
        String now = wifi.getConnectionInfo().getSSID().replace("\"", "");
        if (!now.equals(ssid)) {
            ssid = now;
            host.setWifi(true, now);
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private static void print(AppHost host) {
        host.runFor(50);
        for (JSONObject message : host.received) {
            System.out.println("page <- " + message);
        }
        host.received.clear();
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            System.out.println("started " + describe(intent));
        }
    }

    /** The intent's action, data, type, package and component, and the intent a chooser holds. */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        for (Object part : new Object[] {intent.getAction(), intent.getData(), intent.getType(),
                intent.getPackage(), intent.getComponent()}) {
            if (part != null) {
                text.append(text.length() == 0 ? "" : " ").append(part);
            }
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? text.toString() : text + " of " + describe(inner);
    }
}
