package com.tellalin.retailsalesdemo.android.main;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tellalin.retailsalesdemo.android.ssdp.TimerRegistry;

/**
 * Thread safe implementation that maintains a message queue between the
 * webViewUI and the Java activities. Can enqueue and dequeue message items.
 * Uses the timerTask to poll the queue in certain intervals.
 * 
 */
public class WebViewMessageQueue
{
	/**
	 * The queue is concurrent, yet every access locks on it. That lets drainMessages copy and then
	 * clear without losing an item enqueued in between.
	 */
	private ConcurrentLinkedQueue<JSONObject> messageQueue = new ConcurrentLinkedQueue<JSONObject>();

	String timerName = "WebViewSignalTimer";

	public WebViewMessageQueue()
	{
		// Every instance schedules its timer under the same name, and stopTimer cancels it by that
		// name.
		TimerRegistry.scheduleTimer(timerName, 2, new WebViewSignalTask(this));
	}

	/**
	 * Draining means return the queue items and remove them from the queue. On
	 * success it returns JSON Object with a key 'messages' and array of items
	 * in the message queue. In case of failure, there is no rollback.
	 * 
	 * @return {"messages": [ ... ]}, or null if the queue is empty or a
	 *         JSONException was caught.
	 */
	public JSONObject drainMessages()
	{
		// All read blocks are synchronized on the queue for thread safety
		synchronized (messageQueue)
		{
			// Set the structure of the message to be passed
			JSONObject messageList = new JSONObject();

			try
			{
				JSONArray ja = new JSONArray();

				Iterator<JSONObject> it = messageQueue.iterator();
				while (it.hasNext())
				{
					JSONObject jo = it.next();
					ja.put(jo);
				}
				// An empty queue gives null, not an empty messages array, so callers must check
				// for null.
				if (ja.length() == 0)
					return null;

				// Removing all items from the queue
				messageQueue.clear();
				// Set the JSON Object that will be passed
				messageList.put("messages", ja);

			} catch (JSONException e)
			{
				Logger.error("GBO-BRIDGE", e.getMessage());
				messageList = null;
			}
			return messageList;
		}

	}

	/**
	 * @param item
	 *            is a JSONObject in message queue
	 */
	public void enqueue(JSONObject item)
	{
		synchronized (messageQueue)
		{
			messageQueue.add(item);
		}

	}

	/**
	 * @return if there are any messages in the queue
	 */
	public boolean hasMessages()
	{
		synchronized (messageQueue)
		{
			return !messageQueue.isEmpty();
		}
	}

	/**
	 * Cancels the web view signal timer
	 */
	public void stopTimer()
	{
		TimerRegistry.cancelTimer(timerName);
	}

	/**
	 * Pending messages are discarded without being sent.
	 */
	public void clear()
	{
		synchronized (messageQueue)
		{
			messageQueue.clear();
		}
	}

}
