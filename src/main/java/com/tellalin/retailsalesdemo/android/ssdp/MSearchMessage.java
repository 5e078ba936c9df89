package com.tellalin.retailsalesdemo.android.ssdp;

/**
 * The SSDP M-SEARCH request sent to the multicast group.
 */
class MSearchMessage {

    private final String searchTarget;

    /**
     * @param searchTarget the whole ST line, e.g. "ST:urn:schemas-upnp-org:device:MediaRenderer:1"
     */
    MSearchMessage(String searchTarget) {
        this.searchTarget = searchTarget;
    }

    @Override
    public String toString() {
        return "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + searchTarget + "\r\n\r\n";
    }
}
