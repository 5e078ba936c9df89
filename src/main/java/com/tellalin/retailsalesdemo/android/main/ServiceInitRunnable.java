/*
 * Dismisses the loading dialog through a static call each time it runs.
 */
package com.tellalin.retailsalesdemo.android.main;

class ServiceInitRunnable implements Runnable {

    final CGabboMainActivity activity;
    ServiceInitRunnable( CGabboMainActivity _activity ) { activity = _activity; }
    
    @Override
    public void run ()
    {
       LoadingDialog.dismissDialog();
    }
};
