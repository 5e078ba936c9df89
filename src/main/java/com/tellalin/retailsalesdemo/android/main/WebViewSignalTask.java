package com.tellalin.retailsalesdemo.android.main;

import java.util.TimerTask;

/**
 * Polls the message queue to get the next messages waiting to be sent to the
 * webView. The rate is set where the task is scheduled in
 * {@link WebViewMessageQueue}.
 * 
 */
class WebViewSignalTask extends TimerTask
{
	final WebViewMessageQueue messageQueue;

	WebViewSignalTask(WebViewMessageQueue messageQueue)
	{
		this.messageQueue = messageQueue;
	}

	/**
	 * If the queue is not empty it will call signalToWebView() in order to push
	 * messages to the web view.
	 */
	@Override
	public void run()
	{
		JavaScriptInterface jsi = AppFactory.getInstance().getJsInterface();

		// This only signals the bridge and never drains the queue. The signal repeats on every run
		// until drainMessages empties it.
		if (this.messageQueue.hasMessages())
		{

			jsi.signalToWebView();// Send signal to JS bridge
			Logger.warn("GBO-BRIDGE", "$$$ Found message in queue from Timer callback!");
		}

	}
}
