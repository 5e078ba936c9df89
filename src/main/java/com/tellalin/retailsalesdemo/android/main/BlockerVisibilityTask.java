/*
 * Shows the fragment's rotation blocker at once, or fades it out, always on the UI thread. Hiding
 * runs a fade-out animation whose listener sets the view GONE when the animation ends. A request
 * that matches the current state is only logged.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tellalin.retailsalesdemo.R;

class BlockerVisibilityTask implements Runnable
{
  final MainFragment fragment;
  final boolean visible;
  
  BlockerVisibilityTask(MainFragment fragment, boolean visible)
  {
    this.fragment = fragment;
    this.visible = visible;
  }
  
  @Override
  public void run() {
    int currentVisibility = fragment.rotateBlocker.getVisibility();
    // A view that is VISIBLE but still has an animation attached counts as not shown, so a show
    // request wins over a running fade.
    if (visible && (currentVisibility != View.VISIBLE || fragment.rotateBlocker.getAnimation() != null)) {
      // a fade-out still running would hide the blocker when it ends
      fragment.rotateBlocker.clearAnimation();
      fragment.rotateBlocker.setAlpha(1.0f);
      fragment.rotateBlocker.setVisibility(View.VISIBLE);
    }
    else if (!visible && currentVisibility != View.GONE) {
      fragment.setUserVisibleHint(true);

      Animation fadeOut = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.rotate_fade_out);
      fadeOut.setAnimationListener(new BlockerFadeListener(this));
      // The listener keeps this task so it can reach the same fragment's blocker when the fade
      // ends.
      fragment.rotateBlocker.startAnimation(fadeOut);
    } else {
      Logger.debug("GBO-FRAG", "state not changed");
    }
  }
}
