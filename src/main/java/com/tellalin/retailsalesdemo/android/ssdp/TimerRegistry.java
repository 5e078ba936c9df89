package com.tellalin.retailsalesdemo.android.ssdp;

import com.tellalin.retailsalesdemo.android.main.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements an application wide collection of timers. Each timer is distinguished
 * by passing a unique name. Starting a timer cancels any running timer with the same name.
 */
public class TimerRegistry {

	// Associates :
	// timer name (String class) --> Timer (class)
	public static HashMap timers = new HashMap();


	public synchronized static void cancelTimer(String timerName) {
		Timer timer = (Timer)timers.get(timerName);
		if (timer != null) {
			timer.cancel();
			Logger.debug("GBO-TIMER", "Timer cancelled for " + timerName);
            timers.remove(timerName);
		}
	}
	
	public synchronized static void scheduleTimer(String timerName, int seconds, TimerTask action) {
		startTimer(timerName, seconds, true, action);
	}

	public synchronized static void startTimer(String timerName, int seconds, boolean singleShot, TimerTask action) {
		cancelTimer(timerName);
	
		Timer now = new Timer();
		if (singleShot) {
			now.schedule(action, seconds * 1000);
		} else {
			now.schedule(action, seconds * 1000, seconds * 1000);
		}
		Logger.debug("GBO-TIMER", "Timer started for " + timerName);
		timers.put(timerName, now);
	}

}
