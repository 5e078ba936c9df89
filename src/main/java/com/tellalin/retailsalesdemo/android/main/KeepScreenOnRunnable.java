/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window, depending on the value fixed at
 * construction, so an instance applies the same choice each time it runs.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.view.WindowManager;

class KeepScreenOnRunnable implements Runnable {

    final CGabboMainActivity activity;
    final boolean keepScreenOn;
    
    KeepScreenOnRunnable( CGabboMainActivity _activity, boolean _keepScreenOn )
    {
        activity = _activity;
        keepScreenOn = _keepScreenOn;    
    }
    
    @Override
    public void run() 
    {
        if ( keepScreenOn )
        {
            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        } else {
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }    
    }
};
