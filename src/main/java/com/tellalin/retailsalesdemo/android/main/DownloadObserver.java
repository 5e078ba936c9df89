/*
 * Receives UnzipRequest results as an Observer and reports them to the web page through the
 * JavaScriptInterface. A failure sends error 150. A success sends a guiDownloadComplete call and
 * records application_update_completed in StateMachine.
 */
package com.tellalin.retailsalesdemo.android.main;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

//Observer to broadcast download complete event
class DownloadObserver implements Observer
{
	final JavaScriptInterface jsInterface;

	DownloadObserver(final JavaScriptInterface jsInterface)
	{
		this.jsInterface = jsInterface;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		Logger.info("GBO-JSNTF", "* CJavaScriptInterface::Observer::update *");

		try
		{
			// get data and tell JS
			UnzipRequest request = (UnzipRequest) data;
			// A nonzero errorCode means failure. This path leaves application_update_completed
			// untouched.
			if (request.errorCode != 0)
			{
				jsInterface.sendError(150, "gui_download_fail", false);
				Logger.debug("GBO-JSNTF", "gui_download_fail");
			}
			else
			{

				// The result is
				// {"method":"guiDownloadComplete","params":{"id":destination},"id":null}.
				JSONObject params = new JSONObject();
				params.put("id", request.destination);
				JSONObject wrapper = new JSONObject();
				wrapper.put("method", "guiDownloadComplete");
				wrapper.put("params", params);
				wrapper.put("id", JSONObject.NULL);

				jsInterface.loadUrlNoForce(wrapper);
				StateMachine.putData("application_update_completed", "guiDownloadComplete");

			}
		}
		catch (JSONException e1)
		{
			// If building the JSON fails, the completion key is cleared to null.
			e1.printStackTrace();
			StateMachine.putData("application_update_completed", null);
		}

	}  // update

}  //DownloadObserver
