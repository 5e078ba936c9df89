/*
 * Hides the rotation blocker once its fade-out animation ends, leaving it GONE rather than only
 * transparent. Start and repeat events are ignored.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.view.View;
import android.view.animation.Animation;

class BlockerFadeListener implements Animation.AnimationListener {

    final BlockerVisibilityTask task;

    BlockerFadeListener(BlockerVisibilityTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The fragment is reached through the task that started the fade.
        task.fragment.rotateBlocker.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
