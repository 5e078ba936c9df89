/*
 * Turns a released back key on the web view into a "buttonPress" message with method, params and
 * id fields, and hands it to the shared JavaScript bridge so the web UI decides what back does.
 * Any other key or action returns false, so the view handles it as usual.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;

class BackKeyListener implements View.OnKeyListener
{

  final MainActivityHelper helper;

  BackKeyListener(MainActivityHelper helper)
  {
    this.helper = helper;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    // Only ACTION_UP matches, so the key-down of the same press returns false and each press sends
    // one message.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
    {
      Logger.info("GBO-MAINH", "* CGabboMainFragment::onKey KEYCODE_BACK *");
      // Send Back key message
      JSONObject params = new JSONObject();
      try {
        JSONObject buttonPressParams = new JSONObject();
        buttonPressParams.put("button", "back");
        buttonPressParams.put("event", "buttonUp");
        params.put("method", "buttonPress");
        params.put("params", buttonPressParams);
        params.put("id", JSONObject.NULL);
      } catch (Exception e) {
        e.printStackTrace();
      }

      JavaScriptInterface jsBridge = AppFactory.getInstance().getJsInterface();
      jsBridge.loadUrlNoForce(params);
      // The back key was handled here
      return true;
    } else {
      // The back key was not handled here
      return false;
    }
  }
}
