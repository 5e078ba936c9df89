/*
 * Time interpolator that snaps progress down to twelve equal steps, e.g. input 0.49 gives
 * floor(5.88)/12 ≈ 0.4167, and 1.0 gives 1.0.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.animation.TimeInterpolator;

class LoadingInterpolator implements TimeInterpolator
{
    final LoadingDialog dialog;

    LoadingInterpolator(LoadingDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public float getInterpolation(float input)
    {
        return ((float)Math.floor(12.0F * input)) / 12.0F;
    }
}
