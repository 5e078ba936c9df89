/*
 * Stand-in for the listener of a WebSocket client library that no registry serves. Written from
 * its callers; see WebSocketConnection for the client.
 */
package com.websocket.client;

/**
 * Receives the events of one WebSocket connection.
 */
public interface WebSocketListener {

    /** The connection is open. */
    void onConnect();

    /** A text message arrived. */
    void onMessage(String text);

    /** A binary message arrived. */
    void onMessage(byte[] data);

    /** The connection closed. */
    void onDisconnect(int code, String reason);

    /** The connection failed. */
    void onError(Exception error);
}
