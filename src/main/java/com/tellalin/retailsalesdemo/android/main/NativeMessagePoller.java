/*
 * Runs on a java.util.Timer thread. On each tick it takes at most one queued JSON message and
 * hands it to the JavaScript interface for processing, so a backlog drains at one message per
 * timer period.
 */
package com.tellalin.retailsalesdemo.android.main;

import java.util.TimerTask;

import org.json.JSONObject;

class NativeMessagePoller extends TimerTask
{
    final CGabboMainActivity activity;
    final NativeMessageQueue messageQueue;
    final JavaScriptInterface appComHandler;

    NativeMessagePoller( CGabboMainActivity _activity, NativeMessageQueue _messageQueue, JavaScriptInterface _appComHandler  )
    {
        activity = _activity;
        messageQueue = _messageQueue;
        appComHandler = _appComHandler;
    }
    @Override
    public void run()
    {
        if ( messageQueue.hasMessages() )
        {
            JSONObject message = messageQueue.poll();
            // If poll returns null, the tick only logs an error and processes nothing.
            if ( message != null ) {
                appComHandler.processAppComCalls( message );

                Logger.warn("GBO-MAINA", "$$$ Found message in Native message queue from Timer callback!");
            }
            else {
                Logger.error("GBO-MAINA", "Native message queue Was null!");
            }
        }
    }
}
