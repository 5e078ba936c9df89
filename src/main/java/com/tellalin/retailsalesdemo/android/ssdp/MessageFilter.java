/*
 * Classifies received SSDP datagrams by exact string comparison. The response and NOTIFY checks
 * compare the packet's first line; the other checks compare single header values.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

import java.net.DatagramPacket;

public class MessageFilter {

    /**
     * Matching is exact and case-sensitive. The first line is read from the whole buffer rather
     * than only the received length, but it ends at the first line break.
     */
    public static boolean isResponse(DatagramPacket aPacket) {
        String firstLine = HeaderParser.getPacketFirstLine(aPacket);
        return "HTTP/1.1 200 OK".equals(firstLine);
    }

    public static boolean isNotify(DatagramPacket aPacket) {
        String firstLine = HeaderParser.getPacketFirstLine(aPacket);
        return "NOTIFY * HTTP/1.1".equals(firstLine);
    }

    /**
     * Each header check reads through HeaderParser.getPacketHeader, which returns null for an
     * absent header, and a null value makes the equals false.
     */
    public static boolean isDeviceMatch(DatagramPacket aPacket) {
        String value = HeaderParser.getPacketHeader(aPacket, "");
        return "".equals(value);
    }

    public static boolean isByebye(DatagramPacket aPacket) {
        String value = HeaderParser.getPacketHeader(aPacket, "");
        return "ssdp:byebye".equals(value);
    }

    public static boolean isMediaRenderer(DatagramPacket aPacket) {
        String value = HeaderParser.getPacketHeader(aPacket, "");
        return "urn:schemas-upnp-org:device:MediaRenderer:1".equals(value);
    }
}
