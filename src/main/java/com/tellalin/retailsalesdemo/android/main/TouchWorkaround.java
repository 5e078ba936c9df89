/*
 * Runs ScreenTouchTask, a delayed synthetic touch, only on API levels 14 and 15 (Ice Cream
 * Sandwich and its MR1); other versions do nothing.
 */
package com.tellalin.retailsalesdemo.android.main;

public class TouchWorkaround
{
    public static void applyTouchWorkaround()
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
            && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            new ScreenTouchTask().execute((Void)null);
        }
    }
}
