/*
 * Searches the installed packages on a worker thread for one whose package name contains appName.
 * It reports the outcome to the activity's handler as a Bundle message, using the keys that
 * ActivityMessageHandler reads. On a match it first stores that package's launch intent in
 * activity.externalIntent, so the intent is already set when the message is handled. The caller
 * sets appName and appUri after construction, and they must be in place before run.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Message;

import java.util.List;

class InstalledAppScanner implements Runnable
{
    final CGabboMainActivity activity;
    String appName;
    String appUri;
    boolean found;

    InstalledAppScanner( CGabboMainActivity _activity) {
        activity = _activity;
        found = false;
        appName = "";
        appUri = "";
    }

    @Override
    public void run()
    {
        Logger.info("GBO-MAINA", "* CJavaScriptInterface::showServiceApplication scanning installed packages");

        List<ApplicationInfo> apps = activity.getPackageManager().getInstalledApplications(0);

        Message m = activity.handler.obtainMessage();
        Bundle messageData = new Bundle();

        // Only the first matching package is reported, because the loop then breaks. If nothing
        // matches, one not-found message goes out on the last index, for example at k = 2 with
        // three apps. An empty list sends no message at all.
        for (int k = 0; k < apps.size(); k++)
        {

            if (apps.get(k) != null && apps.get(k).packageName.contains(appName))
            {
                activity.externalIntent = null;
                found = true;

                activity.externalIntent = activity.getPackageManager().getLaunchIntentForPackage(apps.get(k).packageName);

                messageData.putBoolean("is_application_installed", found);
                messageData.putBoolean("is_called_from_thread", true);
                messageData.putString("service_app_name", appName);
                messageData.putString("service_app_uri", appUri);
                m.setData(messageData);
                activity.handler.sendMessage(m);

                break;
            }
            else
            {
                if (k + 1 == apps.size())
                {
                    // The not-found message carries no service_app_uri key, so the receiver reads
                    // null for it.
                    messageData.putBoolean("is_application_installed", false);
                    messageData.putBoolean("is_called_from_thread", true);
                    messageData.putString("service_app_name", appName);
                    m.setData(messageData);
                    activity.handler.sendMessage(m);
                }
            }
        }
    }
}
