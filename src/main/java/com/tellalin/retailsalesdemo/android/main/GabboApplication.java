package com.tellalin.retailsalesdemo.android.main;

import android.app.Application;

/**
 * Populates the AppFactory Singleton during application init.
 */
public class GabboApplication extends Application
{
	@Override
	public void onCreate()
	{
		// Runs before any activity, so getInstance() is set by the time activities use it.
		AppFactory.init(getApplicationContext());
		super.onCreate();

	}
}
