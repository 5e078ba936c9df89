package com.tellalin.retailsalesdemo.android.main;

public class TouchWorkaround
{
    public static void applyTouchWorkaround()
    {
        // Only API levels 14 and 15 get the synthetic touch. Other versions do nothing.
        if(android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT <= 15)
        {
            new ScreenTouchTask().execute((Void)null);
        }
    }
}
