/*
 * Declares an empty class with no declared fields or methods.
 */
package com.tellalin.retailsalesdemo.android.main;

class EmptyHolder
{
}
