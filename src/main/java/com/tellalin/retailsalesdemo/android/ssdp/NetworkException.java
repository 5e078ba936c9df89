/*
 * Checked exception that WifiHelper uses to wrap lookup failures, keeping a message and the cause.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

public class NetworkException extends Exception {

    public NetworkException() {
        super();
    }

    public NetworkException(String aString, Throwable aThrowable) {
        super(aString, aThrowable);
    }

}
