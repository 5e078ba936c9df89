package com.tellalin.retailsalesdemo.android.main;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored client/server client keys.
 * 
 * To add a sever key, add entry in the static{...} segment below
 *
 */
public class ClientKeys
{
    private static Map<String, String> keys = new HashMap<String, String>(1);

    static
    {
        keys.put(
                "kilo",
                "YOUR_CLIENT_KEY");
    }

    public static String get(String clientName)
    {
        // A null name yields null, and so does any name without an entry.
        return clientName != null ? keys.get(clientName) : null;
    }
}
