/*
 * Stand-in for the client of a WebSocket client library that no registry serves. Written from
 * its callers; the connection itself is handed on to org.java-websocket (Java-WebSocket).
 */
package com.websocket.client;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One WebSocket connection that reports its events to a WebSocketListener.
 */
public class WebSocketConnection {

    private static volatile boolean creationBlocked = false;

    private final URI uri;
    private final WebSocketListener listener;
    private final Map<String, String> headers = new HashMap<>();
    private Client client;

    /**
     * @param extraHeaders name/value pairs sent with the opening handshake
     */
    public WebSocketConnection(URI uri, WebSocketListener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
    }

    /** Whether creating new clients is blocked. */
    public static boolean isCreationBlocked() {
        return creationBlocked;
    }

    /** Blocks or allows the creation of new clients. */
    public static void setCreationBlocked(boolean block) {
        creationBlocked = block;
    }

    /**
     * Opens the connection; a client that was connected before and is no longer open connects
     * again.
     */
    public synchronized void connect() {
        if (client == null) {
            client = new Client(uri, headers);
            client.connect();
        } else if (!client.isOpen()) {
            client.reconnect();
        }
    }

    public synchronized void send(String text) {
        try {
            client.send(text);
        } catch (RuntimeException e) {
            listener.onError(e);
        }
    }

    public synchronized void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    private final class Client extends WebSocketClient {

        /** An error is reported once: the close that follows it is not reported again. */
        private boolean failed;

        Client(URI serverUri, Map<String, String> httpHeaders) {
            super(serverUri, httpHeaders);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            failed = false;
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            listener.onMessage(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (!failed) {
                listener.onDisconnect(code, reason);
            }
            failed = false;
        }

        @Override
        public void onError(Exception ex) {
            failed = true;
            listener.onError(ex);
        }
    }
}
