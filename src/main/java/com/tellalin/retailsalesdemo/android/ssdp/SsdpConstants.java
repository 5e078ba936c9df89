/*
 * Raw bytes of the IPv4 SSDP multicast group that Network joins.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

public class SsdpConstants {

    /**
     * SSDP multicast group address.
     */
    public static final byte[] multicastAddress = new byte[] { (byte) 239, (byte) 255, (byte) 255, (byte) 250 };
}
