/*
 * Drives the OAuth window's web view by intercepting every navigation. A URL that matches the
 * expected callback URL ends the flow: it is sent to the main page and the window closes. Any
 * other URL loads in the same view with the progress bar shown. After each page finishes, the
 * activity's script is injected and the progress bar is hidden, and a load error also hides the
 * bar.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.retailsalesdemo.R;

public class OAuthWebViewClient extends WebViewClient {

    final CGabboOAuthWindowActivity activity;
    
    public OAuthWebViewClient(CGabboOAuthWindowActivity activity)
    {
      this.activity = activity;
    }
  
    private boolean handleCallbackUrl(String urlNewString)
    {
      boolean result = false;
      Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::handleWithCallbackURL URL = " + urlNewString);
      if(urlNewString != null && urlNewString.startsWith("https:") && activity.callbackUrl.startsWith("https:")) {
        if(urlNewString.startsWith(activity.callbackUrl)) {
          result = true;
        }
      }
      else if(urlNewString != null && urlNewString.startsWith("https:") && activity.callbackUrl.startsWith("http:")) {
        // replaceFirst changes the first "https", which is the scheme, since the string starts
        // with it.
        String httpUrlNewString = urlNewString.replaceFirst("https", "http");
        if(httpUrlNewString.startsWith(activity.callbackUrl)) {
          result = true;          
        }
      }
      else if(urlNewString != null && urlNewString.startsWith("http:") && activity.callbackUrl.startsWith("http:")) {
        if(urlNewString.startsWith(activity.callbackUrl)) {
          result = true;          
        }
      }
      else if(urlNewString != null && urlNewString.startsWith("http:") && activity.callbackUrl.startsWith("https:")) {
        // "http:" becomes "https:", because the first "http" is the scheme prefix.
        String httpsUrlNewString = urlNewString.replaceFirst("http", "https");
        if(httpsUrlNewString.startsWith(activity.callbackUrl)) {
          result = true;          
        }
      }
      return result;
    }
  
    
    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        String js = activity.getJsAsString();
        // Runs the activity's script in the loaded page through a javascript: URL.
        activity.webView.loadUrl("javascript:" + js);

        activity.progressBar.setVisibility(View.GONE);
    }
    
    
    @Override
    public void onPageStarted(final WebView view, final String urlNew, final Bitmap favicon) {
      super.onPageStarted(view, urlNew, favicon);
    }
    
        
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        activity.progressBar.setVisibility(View.GONE);
    }
    
    
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String urlNew) {
        if (urlNew != null && handleCallbackUrl(urlNew) )
        {
          AppFactory.getInstance().getMainActivity().setContentAlpha(1.0f);
          // Report the callback URL to the web UI
          AppFactory.getInstance().getBridge().sendOAuthResult(urlNew);
          // Blanks the page and resets the activity's URLs, so no later navigation matches the old
          // callback.
          view.loadUrl("about:blank");
          activity.getWindow().setWindowAnimations(R.style.FadeOutAnimation);
          activity.serviceUrl = null;
          activity.callbackUrl = null;
          activity.finish();
          return true;
      }
      // The view loads the URL itself and returns true, so every navigation stays in this view and
      // shows the progress bar.
      view.loadUrl(urlNew);
      activity.progressBar.setVisibility(View.VISIBLE);
      return true;
    }
    
}
