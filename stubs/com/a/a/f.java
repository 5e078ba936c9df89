/*
 * Stand-in for the listener of a WebSocket client library that the app uses under shortened
 * names and that no registry serves. Written from its callers; see d for the client.
 */
package com.a.a;

/**
 * Receives the events of one WebSocket connection.
 */
public interface f {

    /** The connection is open. */
    void a();

    /** A text message arrived. */
    void a(String text);

    /** A binary message arrived. */
    void a(byte[] data);

    /** The connection closed. */
    void a(int code, String reason);

    /** The connection failed. */
    void a(Exception error);
}
