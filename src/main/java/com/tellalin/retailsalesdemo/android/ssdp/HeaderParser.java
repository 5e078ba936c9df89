package com.tellalin.retailsalesdemo.android.ssdp;

import java.net.DatagramPacket;
import java.util.Scanner;

public class HeaderParser {
    

    /**
     * Returns a valid string containing the first line of the passed string.
     * No \n or \r characters are returned.
     */
    public static String firstLine(String aString)	{
        Scanner sc = new Scanner(aString);
        return sc.nextLine();
    }

    /**
     * Extract the value of a given header name present at the given string.
     * Returns null to indicate that the header was not found.
     * 
     * Comparison between the given header name and header names present at
     * the string is case insensitive.
     * 
     *  General Comments:
     *  May return empty string (if a header line has no value).
     *  Stops at the first non-empty line without a ':' character.
     *  Will never consider HTTP status line as an header name/value pair.
     *  Multi-line header values are not supported.
     */
    public static String getHeaderValue(String aString, String aHeaderName) {
        Scanner sc = new Scanner(aString);
        sc.nextLine();
        String value = null;

        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            if (line.isEmpty()) {
                continue;
            }

            int i = line.indexOf(':');

            if (i == -1)
                break;

            String currentHeader = line.substring(0, i).trim();
            if (aHeaderName.equalsIgnoreCase(currentHeader)) {
                value = line.substring(i + 1);
                value = value.trim();
                break;
            }
        }
        return value;
    }

    
    public static String getPacketFirstLine(DatagramPacket aPacket) {
        String aString = new String(aPacket.getData());
        return firstLine(aString);
    }

    public static String getPacketHeader(DatagramPacket aPacket, String aHeaderName) {
        String aString = new String(aPacket.getData(), 0, aPacket.getLength());
        return getHeaderValue(aString, aHeaderName);
    }

}
