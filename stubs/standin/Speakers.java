/*
 * Stand-in for the speakers, which are devices: each one is announced over mDNS as
 * _soundtouch._tcp.local. with its MAC in the TXT record, and runs a WebSocket server that sends
 * back each text it gets. Everything listens on the address given (127.0.0.1 here).
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Speakers {

    public static final String SERVICE_TYPE = "_soundtouch._tcp.local.";

    private final InetAddress address;
    private final JmDNS jmDns;
    private final Map<String, Speaker> speakers = new LinkedHashMap<>();

    public Speakers(InetAddress address) throws IOException {
        this.address = address;
        this.jmDns = JmDNS.create(address);
    }

    /** Starts a speaker with this MAC (12 hex digits) and announces it. */
    public synchronized URI add(String mac) throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, address)) {
            port = probe.getLocalPort();
        }
        Speaker speaker = new Speaker(new InetSocketAddress(address, port));
        speaker.setReuseAddr(true);
        speaker.start();
        speaker.info = ServiceInfo.create(SERVICE_TYPE, "Speaker-" + mac, port, "MAC=" + mac);
        jmDns.registerService(speaker.info);
        speakers.put(mac, speaker);
        return uri(mac);
    }

    public URI uri(String mac) {
        return URI.create("ws://" + address.getHostAddress() + ":" + speakers.get(mac).getPort() + "/");
    }

    public List<String> macs() {
        return new ArrayList<>(speakers.keySet());
    }

    /** The texts this speaker has received. */
    public List<String> received(String mac) {
        return speakers.get(mac).received;
    }

    /** The handshake headers of this speaker's last connection. */
    public Map<String, String> lastHeaders(String mac) {
        return speakers.get(mac).headers;
    }

    /** Closes every connection that this speaker has open. */
    public void dropConnections(String mac) {
        for (WebSocket connection : speakers.get(mac).getConnections()) {
            connection.close();
        }
    }

    public synchronized void close() throws Exception {
        jmDns.unregisterAllServices();
        jmDns.close();
        for (Speaker speaker : speakers.values()) {
            speaker.stop(1000);
        }
    }

    private static final class Speaker extends WebSocketServer {
        final List<String> received = Collections.synchronizedList(new ArrayList<>());
        final Map<String, String> headers = new LinkedHashMap<>();
        ServiceInfo info;

        Speaker(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (headers) {
                headers.clear();
                handshake.iterateHttpFields().forEachRemaining(name -> headers.put(name, handshake.getFieldValue(name)));
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
            conn.send(message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }
}
