/*
 * Empty package-private class with no members.
 */
package com.tellalin.retailsalesdemo.android.ssdp;

class Placeholder {
}
