package com.tellalin.retailsalesdemo.android.services;

/**
 * Codes sent: 3 after a search goes out, 4 on stop or unbind.
 */
public interface ServiceCallback {
    /**
    * Receives the status codes sent by the discovery service.
    * @param statusCode status code
    */
    void onStatusChanged(int statusCode);

}
