/*
 * Unpacks a scan result posted from a worker thread and, on this handler's thread, hands it to the
 * activity so it can open the external app or report it missing.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.os.Handler;
import android.os.Message;

class ActivityMessageHandler extends Handler
{
    final CGabboMainActivity activity;

    ActivityMessageHandler( CGabboMainActivity _activity ) { activity = _activity;  }

    @Override
    public void handleMessage(Message msg)
    {
        boolean isAppInstalled = msg.getData().getBoolean("is_application_installed");
        String appName = msg.getData().getString("service_app_name");
        String appUri = msg.getData().getString("service_app_uri");
        // A message that lacks this flag reads as false from the Bundle and is ignored.
        if(msg.getData().getBoolean("is_called_from_thread")) {
            activity.openExternal( isAppInstalled, appName, appUri );
        }
    }
};
