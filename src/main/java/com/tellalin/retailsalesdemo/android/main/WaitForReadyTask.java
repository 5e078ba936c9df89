/*
 * Polls the static ready flag every 100 ms on a background thread, then hands the LoadRequest to
 * loadHtmlFilesAfterResume on the UI thread. Only the first request passed to execute is used.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.os.AsyncTask;

class WaitForReadyTask extends AsyncTask<LoadRequest, String, LoadRequest>
{

  final MainActivityHelper helper;
  
  WaitForReadyTask(MainActivityHelper helper) {
      this.helper = helper;
  }
  
  @Override
  protected LoadRequest doInBackground(LoadRequest... params) {
      
    // wait for the js side to call back to indicate it is ready to receive data
    while (!MainActivityHelper.ready) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
    }
    Logger.debug("GBO-MAINH", "exiting doInBackground!");
    return params[0];
  }
  
  
  @Override
  protected void onPostExecute(LoadRequest args) {
    // Null only when a null request was passed to execute.
    if (args != null) {
      helper.loadHtmlFilesAfterResume(args.url, args.directory, args.filesChanged);
    }
    super.onPostExecute(args);
  }
}
