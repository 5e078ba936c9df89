/*
 * On the UI thread, detaches the helper's web view from its parent, destroys it and clears the
 * reference, which lets a waiting attachWebView go on.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.view.ViewGroup;

class WebViewDestroyer implements Runnable
{
  final MainActivityHelper helper;
  
  WebViewDestroyer(MainActivityHelper helper)
  {
    this.helper = helper;
  }
  
  @Override
  public void run() {
    ((ViewGroup) helper.webView.getParent()).removeView(helper.webView);
    helper.webView.destroy();
    helper.webView = null;
  }
}
