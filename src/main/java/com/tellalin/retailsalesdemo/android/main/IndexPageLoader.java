/*
 * Runs on the UI thread to ready the web view for the unpacked web UI. It points the native bridge
 * at the web view, builds a file URL to the index page with version and device query parameters,
 * exposes the bridge to page scripts as "Native", and then starts a WaitForReadyTask. That task
 * loads the URL only after MainActivityHelper.ready becomes true.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.view.View;

import com.tellalin.retailsalesdemo.R;

import java.io.File;
import java.text.DecimalFormat;

class IndexPageLoader implements Runnable
{
  
  final MainActivityHelper helper;
  final String htmlPath;
  final String fileName;
  final boolean filesChanged;
  
  IndexPageLoader(MainActivityHelper helper, String htmlPath, String fileName, boolean filesChanged)
  {
    this.helper = helper;
    this.htmlPath = htmlPath;
    this.fileName = fileName;
    this.filesChanged = filesChanged;
  }
  
  
  @Override
  public void run() {
    String htmlUrl = null;
    Logger.info("GBO-MAINH", "* 10 *");
    MainActivityHelper.nativeBridge.setWebView(helper.webView);
    File htmlDir = FilesUnarchiver.getAppDir(htmlPath);
    htmlUrl = "file://" + htmlDir.getAbsolutePath() + "/" + fileName;
    Logger.debug("GBO-MAINH", "Path to index file is: " + htmlUrl);
    DecimalFormat df = new DecimalFormat("#.##");
    double screenSize = helper.getScreenSize(helper.activity.getWindowManager().getDefaultDisplay());
    String protocolVersion = Integer.toString(helper.getVersionCode());
    // DecimalFormat follows the default locale, so a 4.9712-inch screen can format as "4,97"; the
    // replace makes it "4.97".
    String screenSizeString = df.format(screenSize);
    screenSizeString = screenSizeString.replace(',', '.');
    // 1 when the allow_rotation resource is true, otherwise 0.
    int isTablet = helper.activity.getResources().getBoolean(R.bool.allow_rotation)?1:0;
    // Gives, for example,
    // "?protocol_version=12&native_version=1.2.3%20<extver>&tablet=0&screen_size=4.97", where %20
    // is the space between the version name and the extended version.
    htmlUrl += ("?protocol_version=" + protocolVersion + "&native_version=" + helper.getVersionName() + "%20" + 
                helper.getExtendedVersion() + "&" + "tablet=" + isTablet + "&screen_size=" + screenSizeString);
    Logger.info("GBO-MAINH", "html index file to load: " + htmlUrl);
    
    helper.webView.addJavascriptInterface(MainActivityHelper.nativeBridge, "Native");
    helper.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    
    new WaitForReadyTask(helper).execute(new LoadRequest(htmlUrl, htmlPath, filesChanged));
  }
}
