/*
 * Wi-Fi tests that launch the app, send htmlReady, and use the Robolectric shadow of WifiManager
 * for scan results and configured networks. host.setWifi sets the connection state. Broadcasts of
 * CONNECTIVITY_ACTION and SCAN_RESULTS_AVAILABLE_ACTION drive WifiStateChange's receiver, which
 * answers pending getNetStats and setSSID requests. TimerRegistry.timers is looked up by name to
 * know when a timed step is armed before the test triggers or skips it.
 */
package com.tellalin.retailsalesdemo.android.main;

import static com.tellalin.retailsalesdemo.android.main.AppHost.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tellalin.retailsalesdemo.android.ssdp.TimerRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    private AppHost host;
    private WifiManager wifiManager;

    @Before
    public void launch() throws Exception {
        host = new AppHost().launch();
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":false},\"id\":1}");
        wifiManager = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Finds the registration of wifiReceiver by identity. It returns true only if that filter
     * holds both the connectivity and the scan-results actions, and false if the receiver is not
     * registered at all.
     */
    private boolean receiverRegistered() {
        WifiStateChange wifi = AppFactory.getInstance().getWifiStateChange();
        for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == wifi.wifiReceiver) {
                return wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                        && wrapper.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            }
        }
        return false;
    }

    private void connectivityChange() {
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void getNetStatsAnswersWithTheScanStrongestFirstAndOnlyTheConnectedNetworkEnabled() throws Exception {
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "", -80, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "", -40, 2412)));
        host.send("{\"method\":\"getNetStats\",\"id\":5}");
        // getNetStats is answered from a scan-results broadcast. The test waits until
        // NativeSignalTimer is registered and the native queue is drained, so the request is
        // pending before the broadcast is sent.
        host.waitFor(() -> TimerRegistry.timers.containsKey("NativeSignalTimer")
                && !AppFactory.getInstance().getNativeMessageQueue().hasMessages());
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        JSONObject answer = host.await(id(5));
        JSONArray list = answer.getJSONArray("result");
        assertEquals(2, list.length());
        assertEquals("{\"ssid\":\"Home\",\"ip-addr\":\"127.0.0.1\",\"kind\":\"Wireless\",\"enabled\":true}", list.get(0).toString());
        assertEquals("{\"ssid\":\"Cafe\",\"ip-addr\":null,\"kind\":\"Wireless\",\"enabled\":false}", list.get(1).toString());

        // A second scan broadcast sends no further result, because the request was answered once
        // and nothing else waits.
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.runFor(500);
        assertFalse("no request waits", host.anyReceived(m -> m.has("result")));

        // With Wi-Fi off, both getNetStats and getSSIDList answer with empty arrays.
        host.setWifi(false, null);
        host.send("{\"method\":\"getNetStats\",\"id\":6}");
        assertEquals(0, host.await(id(6)).getJSONArray("result").length());
        host.send("{\"method\":\"getSSIDList\",\"id\":7}");
        assertEquals(0, host.await(id(7)).getJSONArray("result").length());
    }

    @Test
    public void setSsidAnswersOnTheNextChangeOrOnTimeout() throws Exception {
        connectivityChange();
        // setSSID adds a configured network for Office, stored in quotes as WifiConfiguration
        // keeps SSIDs, and arms the SetSSID timer until a change or timeout answers it.
        host.send("{\"method\":\"setSSID\",\"params\":{\"SSID\":\"Office\"},\"id\":6}");
        host.waitFor(() -> TimerRegistry.timers.containsKey("SetSSID"));
        boolean added = false;
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
            added |= configuration.SSID.equals("\"Office\"");
        }
        assertTrue("an open network is added for it", added);
        host.setWifi(true, "Home"); // the switch has not happened yet

        // While a switch is pending, getNetStats answers with an empty list.
        host.send("{\"method\":\"getNetStats\",\"id\":7}");
        assertEquals("a switch is pending", 0, host.await(id(7)).getJSONArray("result").length());

        // A change to the requested network answers the pending request with true.
        host.setWifi(true, "Office");
        connectivityChange();
        assertTrue(host.await(id(6)).getBoolean("result"));

        // A new setSSID replaces the pending one, whose request 8 fails at once. The replacing
        // request 9 fails when a different network, Lab, comes up.
        host.send("{\"method\":\"setSSID\",\"params\":{\"SSID\":\"Home\"},\"id\":8}");
        host.send("{\"method\":\"setSSID\",\"params\":{\"SSID\":\"Cafe\"},\"id\":9}");
        assertFalse("the replaced request fails", host.await(id(8)).getBoolean("result"));
        host.setWifi(true, "Lab");
        connectivityChange();
        assertFalse("another network came", host.await(id(9)).getBoolean("result"));

        host.send("{\"method\":\"setSSID\",\"params\":{\"SSID\":\"Home\"},\"id\":10}");
        host.waitFor(() -> TimerRegistry.timers.containsKey("SetSSID"));
        WifiStateChange wifi = AppFactory.getInstance().getWifiStateChange();
        // Runs the timeout task for request 10 directly instead of waiting for its timer, and the
        // request fails.
        new SetSsidTimeoutTask(wifi, 10).run();
        assertFalse("nothing changed in time", host.await(id(10)).getBoolean("result"));
    }

    @Test
    public void getLanStatusFollowsTheWifiConnection() throws Exception {
        host.send("{\"method\":\"getLanStatus\",\"id\":8}");
        // The full reply carries a JSON null as error, unlike getData's empty string.
        assertEquals("{\"result\":true,\"error\":null,\"id\":8}", host.await(id(8)).toString());
        host.setWifi(false, null);
        host.send("{\"method\":\"getLanStatus\",\"id\":9}");
        assertFalse(host.await(id(9)).getBoolean("result"));
    }

    @Test
    public void startRegistersTheWifiReceiverAndExitUnregistersItAndEndsJmDns() {
        assertTrue(receiverRegistered());
        assertTrue(TimerRegistry.timers.containsKey("JMDNS"));
        // The receiver is taken before exit, so that after exit no registered receiver can be that
        // same object. The JMDNS timer must be gone as well.
        BroadcastReceiver receiver = AppFactory.getInstance().getWifiStateChange().wifiReceiver;

        host.send("{\"method\":\"exitApp\"}");
        host.waitFor(() -> host.activity.isFinishing());
        for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver == receiver);
        }
        assertFalse(TimerRegistry.timers.containsKey("JMDNS"));
    }
}
