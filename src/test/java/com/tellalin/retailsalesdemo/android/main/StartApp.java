package com.tellalin.retailsalesdemo.android.main;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Speakers;

/**
 * The start: runs the app as a phone launches it, with Robolectric as the Android host and two
 * stand-in speakers on 127.0.0.1. Each line read from standard input goes to the bridge as the
 * page's Native.appSend(line); each message the page takes from runQueue is printed. It runs
 * until standard input ends. Run it with: bash start.sh
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String END = "";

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
            print(host);
        }
        host.runFor(3000);
        print(host);
        speakers.close();
    }

    private static void print(AppHost host) {
        host.runFor(50);
        for (JSONObject message : host.received) {
            System.out.println("page <- " + message);
        }
        host.received.clear();
    }
}
