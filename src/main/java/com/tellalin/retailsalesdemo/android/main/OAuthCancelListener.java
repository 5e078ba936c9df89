/*
 * Cancels the OAuth window: restores the main content's alpha, reports a null callback URL to the
 * page, then closes the window with a fade-out animation.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.view.View;

import com.tellalin.retailsalesdemo.R;

class OAuthCancelListener implements View.OnClickListener
{
  final CGabboOAuthWindowActivity activity;
  
  OAuthCancelListener(CGabboOAuthWindowActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    AppFactory.getInstance().getMainActivity().setContentAlpha(1.0f);
    AppFactory.getInstance().getBridge().sendOAuthResult(null);
    activity.getWindow().setWindowAnimations(R.style.FadeOutAnimation);
    activity.finish();
  }
}
