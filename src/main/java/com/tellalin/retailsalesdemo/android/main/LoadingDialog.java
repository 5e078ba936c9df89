/*
 * Keeps one process-wide loading dialog in a static field and drives it from any thread.
 * createInstance builds it, showDialog hands ShowDialogRunnable to the main activity's UI thread,
 * and dismissDialog shows the bridge's WebView and starts DismissDialogTask, which hides the
 * dialog about half a second later. onCreate starts a stepped spinner animation on the progress
 * bar.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.tellalin.retailsalesdemo.R;

public class LoadingDialog extends Dialog
{
    /**
     * Read by ShowDialogRunnable and DismissDialogRunnable; null until createInstance runs.
     */
    static LoadingDialog instance;

    private LoadingDialog(Context context)
    {
        super(context, R.style.ProgDlgStyle);
    }

    public static void releaseInstance()
    {
        // Only drops the reference; a dialog still on screen is not dismissed.
        instance = null;
    }

    public static void createInstance(Context context)
    {
        if(instance != null)
        {
            releaseInstance();
        }
        instance = new LoadingDialog(context);
        // Not cancelable, so the Back key cannot close it and dismissDialog is the way to hide it.
        instance.setCancelable(false);
    }

    public static void showDialog()
    {
        final CGabboMainActivity activity = AppFactory.getInstance().getMainActivity();
        activity.runOnUiThread(new ShowDialogRunnable());
    }

    public static void dismissDialog()
    {
        // With no instance the call does nothing, and the WebView visibility is left unchanged.
        if(LoadingDialog.instance != null)
        {
            WebView view = AppFactory.getInstance().getBridge().getWebView();
            if(view != null)
            {
                view.setVisibility(View.VISIBLE);
            }
            new DismissDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        android.widget.ProgressBar progBar = (android.widget.ProgressBar) this.findViewById(R.id.ProgressBar);
        ObjectAnimator oa = (ObjectAnimator) AnimatorInflater.loadAnimator(this.getContext(), R.animator.custom_load_animator);
        // LoadingInterpolator makes the animation jump in twelve discrete steps.
        oa.setInterpolator(new LoadingInterpolator(this));
        oa.setTarget(progBar);
        oa.start();
    }
}
