/*
 * Runnable that dismisses the shared LoadingDialog instance; DismissDialogTask hands it to the UI
 * thread.
 */
package com.tellalin.retailsalesdemo.android.main;

class DismissDialogRunnable implements Runnable
{
    final DismissDialogTask task;

    DismissDialogRunnable(DismissDialogTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        LoadingDialog.instance.dismiss();
    }
}
