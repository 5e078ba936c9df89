/*
 * Socket tests against two local Speakers, each known by a MAC-like uID. Before each test, both
 * speakers are added, the app is launched, and htmlReady is sent; after each test, the speakers
 * are closed. socketCreate carries the uID and the speaker's URI. The page learns of the socket's
 * life through socketOpen, socketClose and socketReceive notifications, matched on method and
 * params.uID. A client is only made after getDeviceList has been sent and while creation is not
 * blocked.
 */
package com.tellalin.retailsalesdemo.android.main;

import static com.tellalin.retailsalesdemo.android.main.AppHost.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.function.Predicate;

import standin.Speakers;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    private static final String MAC1 = "A0B1C2D3E4F5";
    private static final String MAC2 = "0C1D2E3F4A5B";
    private Speakers speakers;
    private AppHost host;

    @Before
    public void launch() throws Exception {
        speakers = new Speakers(InetAddress.getByName("127.0.0.1"));
        speakers.add(MAC1);
        speakers.add(MAC2);
        host = new AppHost().launch();
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":false},\"id\":1}");
    }

    @After
    public void closeSpeakers() throws Exception {
        speakers.close();
    }

    /**
     * Sends socketCreate for the speaker with this uID, using the address Speakers gave it as ip.
     */
    private void create(String mac) {
        host.send("{\"method\":\"socketCreate\",\"params\":{\"uID\":\"" + mac + "\",\"ip\":\"" + speakers.uri(mac) + "\"}}");
    }

    /**
     * Matches a notification by method name and the uID inside its params, so events for the two
     * speakers are told apart.
     */
    private static Predicate<JSONObject> event(String name, String mac) {
        return m -> name.equals(m.optString("method")) && mac.equals(m.optJSONObject("params").optString("uID"));
    }

    @Test
    public void socketCreateConnectsWithTheHandshakeHeaderAndReconnectsAKnownSpeaker() {
        host.send("{\"method\":\"getDeviceList\",\"id\":2}");
        create(MAC1);
        host.await(event("socketOpen", MAC1));
        assertTrue(JavaScriptInterface.sockets.containsKey(MAC1));
        // The opening handshake carries a header whose value is the speaker's uID, as the speaker
        // recorded it.
        assertEquals(MAC1, speakers.lastHeaders(MAC1).get("gabbo"));

        // When the speaker side drops the connection, the page gets socketClose, and a new
        // socketCreate for the same uID opens it again.
        speakers.dropConnections(MAC1);
        host.await(event("socketClose", MAC1));
        create(MAC1);
        host.await(event("socketOpen", MAC1));
    }

    @Test
    public void socketSendReachesTheSpeakerAndItsAnswerComesBackByUid() throws Exception {
        host.send("{\"method\":\"getDeviceList\",\"id\":2}");
        create(MAC1);
        create(MAC2);
        host.await(event("socketOpen", MAC1));
        host.await(event("socketOpen", MAC2));

        // Each speaker answers with the text it got. Each reply comes back tagged with its own uID
        // and the text in params.xml, and each speaker saw only its own message.
        host.send("{\"method\":\"socketSend\",\"params\":{\"uID\":\"" + MAC1 + "\",\"sendStr\":\"<volume>10</volume>\"}}");
        host.send("{\"method\":\"socketSend\",\"params\":{\"uID\":\"" + MAC2 + "\",\"sendStr\":\"<key>PLAY</key>\"}}");
        assertEquals("<volume>10</volume>", host.await(event("socketReceive", MAC1)).getJSONObject("params").getString("xml"));
        assertEquals("<key>PLAY</key>", host.await(event("socketReceive", MAC2)).getJSONObject("params").getString("xml"));
        assertEquals("[<volume>10</volume>]", speakers.received(MAC1).toString());
        assertEquals("[<key>PLAY</key>]", speakers.received(MAC2).toString());
    }

    @Test
    public void socketCloseDisconnectsAndForgetsTheSpeaker() {
        host.send("{\"method\":\"getDeviceList\",\"id\":2}");
        create(MAC1);
        host.await(event("socketOpen", MAC1));

        // socketClose from the page disconnects, sends a socketClose notification, and removes the
        // uID from JavaScriptInterface.sockets.
        host.send("{\"method\":\"socketClose\",\"params\":{\"uID\":\"" + MAC1 + "\"}}");
        host.await(event("socketClose", MAC1));
        assertFalse(JavaScriptInterface.sockets.containsKey(MAC1));
    }

    @Test
    public void socketCreateMakesNoClientBeforeGetDeviceListOrWhileCreationIsBlocked() {
        // Creation starts out allowed. A socketCreate before getDeviceList still makes no client
        // within 500 ms.
        assertFalse("start-up allows creation", com.websocket.client.WebSocketConnection.isCreationBlocked());
        create(MAC1);
        host.runFor(500);
        assertFalse(JavaScriptInterface.sockets.containsKey(MAC1));

        host.send("{\"method\":\"getDeviceList\",\"id\":2}");
        // Even after getDeviceList, blocked creation leaves the socket map without the uID and
        // sends no socketOpen.
        com.websocket.client.WebSocketConnection.setCreationBlocked(true);
        create(MAC1);
        host.runFor(500);
        assertFalse(JavaScriptInterface.sockets.containsKey(MAC1));
        assertFalse(host.anyReceived(method("socketOpen")));
    }
}
