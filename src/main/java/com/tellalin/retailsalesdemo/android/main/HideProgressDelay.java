/*
 * Waits 300 ms on the running thread, clears the bridge's loading flag, then has the owning
 * interface hide progress.
 */
package com.tellalin.retailsalesdemo.android.main;

class HideProgressDelay implements Runnable {
    final JavaScriptInterface owner;

    HideProgressDelay(JavaScriptInterface jsInterface) {
        this.owner = jsInterface;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            // An interrupted sleep is only logged; the rest still runs.
            Logger.error(JavaScriptInterface.TAG, e.getMessage());
        }
        final MainActivityHelper bridge = AppFactory.getInstance().getBridge();
        bridge.loading = false;

        this.owner.hideProgress();
    }
}
