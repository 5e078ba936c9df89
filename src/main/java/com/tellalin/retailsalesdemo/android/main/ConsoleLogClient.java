/*
 * Writes each web view console message to the debug log, then returns whatever the default
 * WebChromeClient handling returns. If either step throws, the stack trace is printed and the
 * message is reported as handled.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

// Forwards console messages from the web view to the log.

class ConsoleLogClient extends WebChromeClient
{
  final MainActivityHelper helper;
  
  ConsoleLogClient(MainActivityHelper helper)
  {
    this.helper = helper;
  }
  
  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    boolean handled = false;
    try {
      Logger.debug("GBO-WEB", consoleMessage.message());
      handled = super.onConsoleMessage(consoleMessage);
    } catch (Exception e) {
      e.printStackTrace();
      handled = true;
    }
    return handled;
  }
}
