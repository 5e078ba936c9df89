/*
 * Wraps LoadingDialog.dismissDialog as a Runnable that can be handed to a thread or handler. The
 * JavaScriptInterface field is set when it is constructed.
 */
package com.tellalin.retailsalesdemo.android.main;

// dismisses the loading dialog
class StartServiceTask implements Runnable
{
	final JavaScriptInterface jsInterface;

	StartServiceTask(final JavaScriptInterface jsInterface)
	{
		this.jsInterface = jsInterface;
	}

	@Override
	public void run()
	{
		LoadingDialog.dismissDialog();
	}

} // StartServiceTask
