/*
 * First-in, first-out queue of JSON messages for the native side: producers call addMessage and a
 * consumer drains it with poll. Every method that touches the queue also synchronizes on the queue
 * object, so each check and removal happens as one step.
 */
package com.tellalin.retailsalesdemo.android.main;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import com.tellalin.retailsalesdemo.android.ssdp.TimerRegistry;

/**
 * Native message queue
 */
public class NativeMessageQueue
{
    /**
     * Holds JSONObject messages and is also the lock object for the methods below.
     */
    private ConcurrentLinkedQueue messageQueue = new ConcurrentLinkedQueue();
    public String timerName = "NativeSignalTimer";

    public JSONObject poll()
    {
        JSONObject jsonObject = null;
        synchronized(messageQueue)
        {
            try
            {
                Iterator<JSONObject> itr= messageQueue.iterator();
                if(itr.hasNext())
                {
                    // Takes the head, which is the oldest message; an empty queue makes poll
                    // return null.
                    jsonObject = itr.next();
                    itr.remove();
                }
                else
                    return null;
            }
            catch(Exception e)
            {
                // On failure the error is logged and the method returns null or the message it had
                // already read.
                Logger.error("GBO-NATIVIE-QUEUE", e.getMessage());
            }
        }
        return jsonObject;
    }

    public void addMessage(JSONObject jsonObject)
    {
        synchronized(messageQueue)
        {
            // Null messages are silently ignored.
            if(jsonObject!=null)
            {
                try
                {
                    // Both log calls run before add, so a message with no method key or no numeric
                    // id throws JSONException and is never queued.
                    Logger.debug("GBO-NATIVIE-QUEUE", "addMessageToNativeQueue: methodName = " + jsonObject.get("method"));
                    Logger.debug("GBO-NATIVIE-QUEUE", "addMessageToNativeQueue: id = " + jsonObject.getLong("id"));
                    messageQueue.add(jsonObject);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean hasMessages()
    {
        synchronized(messageQueue)
        {
            return !messageQueue.isEmpty();
        }
    }

    public void clear()
    {
        synchronized(messageQueue)
        {
            messageQueue.clear();
        }
    }

    /**
     * Cancels the timer registered under timerName, the poller that CGabboMainActivity.updateStatus
     * starts.
     */
    public void stopTimer()
    {
        TimerRegistry.cancelTimer(timerName);
    }
}
