/*
 * Delays the loading dialog's dismissal by sleeping 500 ms on a background thread, then hands
 * DismissDialogRunnable to the UI thread from onPostExecute.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.os.AsyncTask;

final class DismissDialogTask extends AsyncTask<Void, Void, Void>
{
    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            // An interrupted sleep is only printed, and the null result still reaches
            // onPostExecute.
            Thread.sleep(500L);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // While the state machine is in ACTIVITY_ONDESTROY, the dialog stays up.
        if(StateMachine.currentState() != StateMachine.STATE_ACTIVITY_ONDESTROY)
        {
            // runOnUiThread runs the runnable at once here, because onPostExecute already runs on
            // the UI thread.
            AppFactory.getInstance().getMainActivity().runOnUiThread(new DismissDialogRunnable(this));
        }
        super.onPostExecute(result);
    }
}
