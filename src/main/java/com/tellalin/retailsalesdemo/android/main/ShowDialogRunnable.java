/*
 * Shows the shared loading dialog on the UI thread only if an instance exists and it is not
 * already showing.
 */
package com.tellalin.retailsalesdemo.android.main;

final class ShowDialogRunnable implements Runnable
{
    @Override
    public void run()
    {
        if(LoadingDialog.instance != null)
        {
            if(!LoadingDialog.instance.isShowing())
            {
                LoadingDialog.instance.show();
            }
        }
    }
}
