/*
 * Waits 300 ms on a background thread, then on the UI thread dispatches a synthetic ACTION_DOWN at
 * (100, 100) to the main activity; TouchWorkaround starts it.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;

class ScreenTouchTask extends AsyncTask<Void, Void, Void>
{
    protected Void pause(Void... voids)
    {
        Logger.info("GBO-RLOAD", "* CScreenTouch::doInBackground *");
        try
        {
            Thread.sleep(300L);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The annotation silences lint's check that obtained MotionEvents get recycled.
     */
    @SuppressLint("Recycle")
    protected void simulateTouch(Void voids)
    {
        Logger.info("GBO-RLOAD", "* CScreenTouch::onPostExecute *");
        // Only a down event is sent, with equal down and event times and no meta state.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 100.0F, 100.0F, 0);
        AppFactory.getInstance().getMainActivity().dispatchTouchEvent(event);
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        return pause(voids);
    }

    @Override
    protected void onPostExecute(Void voids)
    {
        simulateTouch(voids);
    }
}
