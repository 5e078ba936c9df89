/*
 * Wraps LoadingDialog.showDialog as a Runnable that can be handed to a thread or handler. The
 * JavaScriptInterface field is set when it is constructed.
 */
package com.tellalin.retailsalesdemo.android.main;

// shows the loading dialog
class StopServiceTask implements Runnable
{

	final JavaScriptInterface jsInterface;

	StopServiceTask(final JavaScriptInterface jsInterface)
	{
		this.jsInterface = jsInterface;
	}

	@Override
	public void run()
	{
		LoadingDialog.showDialog();
	}

} // StopServiceTask
