package com.tellalin.retailsalesdemo.android.main;

// toggles the network availability reported to the web view
class NetworkAvailabilityTask implements Runnable
{
	final JavaScriptInterface jsInterface;

	NetworkAvailabilityTask(final JavaScriptInterface jsInterface)
	{
		this.jsInterface = jsInterface;
	}

	@Override
	public void run()
	{
		try
		{
			if (jsInterface.webView != null)
			{
				jsInterface.webView.setNetworkAvailable(jsInterface.networkAvailable);
			}
		}
		catch (Exception e)
		{
			Logger.errorWithException("GBO-JSNTF", "Call to setNetworkAvailable(): " + e.getMessage(), e);
		}
		// networkAvailable flips on every run, even when the web view is null or the call fails, so
		// successive runs alternate between true and false.
		jsInterface.networkAvailable = !jsInterface.networkAvailable;


	}

} // NetworkAvailabilityTask
