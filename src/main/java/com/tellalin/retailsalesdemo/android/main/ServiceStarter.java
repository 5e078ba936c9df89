/*
 * Runs on the thread started by the main-app init event. It starts the service, then loads
 * index.html from the stored curr_dir value.
 */
package com.tellalin.retailsalesdemo.android.main;

final class ServiceStarter implements Runnable {
    @Override
    public void run() {
        Logger.info("GBO-STATE", "Calling service start");
        StateMachine.ssdpController.startService();

        AppFactory.getInstance().getBridge().loadUi(StateMachine.getData("curr_dir"), "index.html", false);
    }
}
