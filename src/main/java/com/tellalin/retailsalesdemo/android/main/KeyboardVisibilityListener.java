/*
 * Infers whether the soft keyboard is shown after each layout pass by comparing the root view's
 * height with the visible display frame. It records the result in StateMachine.keyboardVisible and
 * reports it to the helper.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/************************************************************
 * Used for when keyboard is pulled up at the running application
 * (auto-visibility handler). It´s an "onGlobalLayout" handler.
 */
class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final MainActivityHelper listener;
	final CGabboMainActivity activity;
	final View rootView;

	KeyboardVisibilityListener( CGabboMainActivity _activity, View _rootView, MainActivityHelper _listener )
	{
		activity = _activity;
		rootView = _rootView;
		listener = _listener;
	}
	
    @Override
    public void onGlobalLayout () {

        Rect cRect = new Rect ();

        rootView.getWindowVisibleDisplayFrame(cRect);

        // This is the height hidden from view. For example, a 1920 px root with a visible frame
        // from top 0 to bottom 1100 gives 820, which is above 150, so the keyboard counts as
        // visible.
        int heightDiff = rootView.getRootView().getHeight() - (cRect.bottom - cRect.top);

        // Visible:
        if (heightDiff > 150) {

            StateMachine.keyboardVisible = true;
            
            listener.sendKeyboardEvent( true );

        // Not visible:
        } else if (StateMachine.keyboardVisible) {

            // The hidden event fires only once, on the transition. The visible event repeats on
            // every layout pass that stays above the threshold.
            StateMachine.keyboardVisible = false;
            this.listener.sendKeyboardEvent( false );
        }
    }
}
