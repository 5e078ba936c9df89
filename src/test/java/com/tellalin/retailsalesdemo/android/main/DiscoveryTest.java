/*
 * Tests device discovery: the SSDP M-SEARCH sent over the loopback "Wi-Fi" and the reading of
 * replies, mDNS speakers from the Speakers helper, and the devices and networkChange messages the
 * page receives. Each test launches through AppHost and watches Device.getDeviceList and the
 * page's messages. Connectivity broadcasts, together with AppHost.setWifi, start and stop SSDP.
 * The helper is closed after each test.
 */
package com.tellalin.retailsalesdemo.android.main;

import static com.tellalin.retailsalesdemo.android.main.AppHost.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.tellalin.retailsalesdemo.android.ssdp.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

import standin.Speakers;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Two fixed MACs, so the mDNS test can check each reported device against them.
     */
    private static final String MAC1 = "A0B1C2D3E4F5";
    private static final String MAC2 = "0C1D2E3F4A5B";
    private Speakers speakers;

    @After
    public void closeSpeakers() throws Exception {
        if (speakers != null) {
            speakers.close();
        }
    }

    private void startSpeakers() throws Exception {
        speakers = new Speakers(InetAddress.getByName("127.0.0.1"));
        speakers.add(MAC1);
        speakers.add(MAC2);
    }

    @Test
    public void serviceStartSendsMSearchOnTheWifiInterfaceAndReadsReplies() throws Exception {
        InetAddress group = InetAddress.getByName("239.255.255.250");
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
        // The listener joins the SSDP group on port 1900 before launch, so the first M-SEARCH is
        // not missed. The 20 s timeout turns a silent app into a failure instead of a hang.
        try (MulticastSocket listener = new MulticastSocket(1900)) {
            listener.joinGroup(new InetSocketAddress(group, 1900), loopback);
            listener.setNetworkInterface(loopback);
            listener.setSoTimeout(20000);
            AppHost host = new AppHost().launch();

            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            String text;
            // Other datagrams reaching the group on port 1900 are skipped until an M-SEARCH
            // arrives.
            do {
                listener.receive(packet);
                text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            } while (!text.startsWith("M-SEARCH"));
            assertTrue(text, text.contains("\r\nST:urn:schemas-upnp-org:device:MediaRenderer:1\r\n"));
            assertTrue(text, text.contains("MAN: \"ssdp:discover\""));
            // Waits until the app reports SSDP started, so its socket is open before the reply is
            // sent.
            host.waitFor(StateMachine::isSsdpStarted);

            // A reply is read and parsed; its device type is none that the app recognises.
            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                    + "LOCATION: http://127.0.0.1:8091/\r\nUSN: uuid:speaker-1::upnp:rootdevice\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            // The reply goes to the multicast group, where the app's socket on port 1900 can read
            // it.
            listener.send(new DatagramPacket(reply, reply.length, group, 1900));
            // This log line appears only once the reply has been parsed as far as its device type.
            host.waitFor(() -> ShadowLog.getLogsForTag("").stream()
                    .anyMatch(log -> log.msg.equals("* CSsdp::getDeviceType *")));
            // Gives any late device addition time to happen, so the empty list shows the reply was
            // rejected and not still pending.
            host.runFor(500);
            assertTrue(Device.getDeviceList().isEmpty());
        }
    }

    @Test
    public void mdnsBrowseAddsEachAnnouncedSpeakerByItsMac() throws Exception {
        startSpeakers();
        AppHost host = new AppHost().launch();

        // Each announced speaker becomes one entry, whose first element is the MAC and second the
        // IP.
        host.waitFor(() -> Device.getDeviceList().size() == 2);
        for (Object entry : Device.getDeviceList()) {
            String[] device = (String[]) entry;
            assertTrue(device[0], device[0].equals(MAC1) || device[0].equals(MAC2));
            assertEquals("127.0.0.1", device[1]);
        }
    }

    @Test
    public void deviceListReachesThePageOnlyAfterGetDeviceList() throws Exception {
        startSpeakers();
        AppHost host = new AppHost().launch();
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":true},\"id\":1}");
        host.waitFor(() -> Device.getDeviceList().size() == 2);
        // Both devices are known, yet no devices message has been queued before the page asks.
        assertFalse(host.anyReceived(method("devices")));

        // Once the page has asked, the list is sent and later changes are pushed without asking
        // again.
        host.send("{\"method\":\"getDeviceList\",\"id\":1}");
        JSONArray devices = host.await(method("devices")).getJSONArray("params");
        assertEquals(2, devices.length());
        assertEquals("127.0.0.1", devices.getJSONObject(0).getString("ip"));

        // A third speaker appearing after getDeviceList produces a new devices message with all
        // three.
        speakers.add("112233445566");
        JSONObject change = host.await(method("devices"));
        assertEquals(3, change.getJSONArray("params").length());
    }

    @Test
    public void wifiChangesReachThePageAndStartOrStopSsdp() throws Exception {
        AppHost host = new AppHost().launch();
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":true},\"id\":1}");
        host.waitFor(StateMachine::isSsdpStarted);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // The first broadcast after launch reports the network. The second, with nothing changed,
        // must send nothing.
        host.app.sendBroadcast(change);
        host.await(method("networkChange"));
        host.app.sendBroadcast(change);
        host.runFor(500);
        assertFalse("an unchanged network sends nothing", host.anyReceived(method("networkChange")));

        // Wi-Fi down must reach the page and stop SSDP, and Wi-Fi back up must report again and
        // restart it.
        host.setWifi(false, null);
        host.app.sendBroadcast(change);
        host.await(method("networkChange"));
        host.waitFor(() -> !StateMachine.isSsdpStarted());

        host.setWifi(true, "Home");
        host.app.sendBroadcast(change);
        host.await(method("networkChange"));
        host.waitFor(StateMachine::isSsdpStarted);
    }
}
