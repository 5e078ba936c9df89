package com.tellalin.retailsalesdemo.android.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tellalin.retailsalesdemo.R;
import com.tellalin.retailsalesdemo.android.ssdp.TimerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

//+***************
//+
//+        CGabboMainActivity is the main activity
//+        of the application
//+
//+***************

public class CGabboMainActivity extends Activity
{

	/** screen orientation support **/
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Set only on a portrait-to-landscape switch while rotation is allowed. Cleared by onPause and
	 * loadIndexPage, and checked in onResume.
	 */
	private boolean wasLandscape = false;
	/**
	 * True only between an onPause that sent appSleep and the next onResume, so appWake always
	 * pairs with an earlier appSleep.
	 */
	private boolean pausedBySleep = false;
	/**
	 * Launched by openExternal when a launch is asked for and the URI is empty.
	 */
	Intent externalIntent = null;
	/**
	 * Stored by showServiceApplication; openExternal opens it in a browser as the last choice.
	 */
	private String fallbackUrl = null;

	private MainFragment webFragment;
	private final int delayMs = 150;
	final Handler handler = new ActivityMessageHandler(this);

//+*********************************************************************
//+
//+	function:	sendButtonPress
//+
//+ purpose:	if a system button is pressed, sends
//+          a button press via JS
//+
//+	variables:	button - button name
//+             action - button action
//+	return:		none
//+
//+*********************************************************************

	private void sendButtonPress(String button, String action)
	{
		try
		{
			// create a params object
			JSONObject methParam = new JSONObject();
			methParam.put("button", button);
			methParam.put("event", action);

			// create method object
			JSONObject methObj = new JSONObject();
			methObj.put("method", "buttonPress");
			methObj.put("params", methParam);
			// JSONObject.NULL keeps an explicit "id": null in the message, where a plain null
			// would drop the key.
			methObj.put("id", JSONObject.NULL);

			// tell WSI manager
			AppFactory.getInstance().getJsInterface().loadUrlNoForce(methObj);
		}
		catch (JSONException e1)
		{
			Logger.errorWithException("GBO-MAINA", "Problem in creating buttonPress JSON object!", e1);
		}
	}

	/**
	 * Exactly one launch is tried, in this order: the given URI, the stored external intent, the
	 * Spotify store page, then the fallback URL. If none applies, nothing starts. uri must not be
	 * null when launch is true, since isEmpty is called on it.
	 */
	void openExternal(final boolean launch, final String service, final String uri)
	{
		// runOnUiThread runs at once on the UI thread and queues otherwise, so off that thread
		// this task can run after the launch below.
		runOnUiThread(new ServiceInitRunnable(this));

		if (launch && (!uri.isEmpty()))
		{
			Intent urlLauncherIntent = new Intent(Intent.ACTION_VIEW);
			urlLauncherIntent.setData(Uri.parse(uri));
			startActivity(urlLauncherIntent);
		}
		else if (launch && (externalIntent != null))
		{
			startActivity(externalIntent);
		}
		else if ("spotify".equalsIgnoreCase(service))
		{
			// The literal is the receiver of equalsIgnoreCase, so a null service just fails the
			// match.
			Intent marketLauncherIntent = new Intent(Intent.ACTION_VIEW);
			marketLauncherIntent.setData(Uri.parse("market://details?id=com.spotify.music"));
			startActivity(marketLauncherIntent);
		}
		else if (null != fallbackUrl)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
			// With CATEGORY_BROWSABLE, only activities that accept browsable links can handle the
			// intent.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);
		}
	}

//+*********************************************************************
//+
//+	function:	loadIndexPage
//+
//+ purpose:	Load Index Page
//+
//+	variables:	none
//+	return:		none
//+
//+*********************************************************************

	private void loadIndexPage()
	{
		// Rebuilds the web view and loads index.html from the current content directory. The
		// dialog shown here is dismissed elsewhere.
		LoadingDialog.showDialog();

		MainActivityHelper newBridge = AppFactory.getInstance().getBridge();
		// The old web view is destroyed before the fragment's view is attached and loaded.
		newBridge.destroyWebView(false);
		newBridge.attachWebView(AppFactory.getInstance().getWebFragment());
		newBridge.loadUi(StateMachine.getData("curr_dir"), "index.html", false);
		wasLandscape = false;

	}

//+*********************************************************************
//+
//+	function:	updateStatus
//+
//+ purpose:	set up periodic UI update function
//+
//+	variables:	none
//+	return:		none
//+
//+*********************************************************************

	public void updateStatus()
	{
		// Called from every onResume, so the poller is started again each time the activity comes
		// back.
		final JavaScriptInterface jsInterface = AppFactory.getInstance().getJsInterface();
		final NativeMessageQueue messageQueue = AppFactory.getInstance().getNativeMessageQueue();

		//+ call check function timer
		TimerRegistry.startTimer(messageQueue.timerName, 1, false, new NativeMessagePoller(this, messageQueue, jsInterface));

	} // updateStatus

//+*********************************************************************
//+
//+	function:	setContentAlpha
//+
//+ purpose:	sets the alpha of the content view
//+
//+	variables:	alpha - alpha value
//+	return:		none
//+
//+*********************************************************************

	public void setContentAlpha(float alpha)
	{
		// Child 0 of the content frame is the root inflated from R.layout.main. It is dimmed while
		// the OAuth window is on top (0.80) and restored on return (1.0).
		final View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		view.setAlpha(alpha);
		// The blue backdrop shows through the dimmed content; onActivityResult sets it back to
		// black.
		getWindow().getDecorView().setBackgroundColor(Color.BLUE);
	}

//+*********************************************************************
//+
//+	function:	showServiceApplication
//+
//+ purpose:	are we supposed to show the service window
//+
//+	variables:	service - service name
//+             url - fallback URL to show
//+             scheme - URI of the service application
//+	return:		none
//+
//+*********************************************************************

	public void showServiceApplication(final String service, final String url, final String scheme)
	{
		Logger.info("GBO-MAINA", "* CJavaScriptInterface::showServiceApplication *");

		LoadingDialog.showDialog();

		// fallbackUrl is stored before the scan so openExternal can fall back to it. run() is
		// invoked directly, not on a new thread.
		InstalledAppScanner scanner = new InstalledAppScanner(this);
		scanner.appName = service;
		scanner.appUri = scheme;
		fallbackUrl = url;
		scanner.run();
	}

//+*********************************************************************
//+
//+	function:	showOAuthWindow
//+
//+ purpose:	are we supposed to show the OAuth window
//+
//+	variables:	mServiceName
//+             mServiceURL
//+             callbackURL
//+             mAdditionalHeader
//+             requestId
//+	return:		none
//+
//+*********************************************************************

	public void showOAuthWindow(String mServiceName, String mServiceURL,
	                            String callbackURL, boolean mAdditionalHeader, int requestId)
	{
		Logger.info("GBO-MAINA", "* CJavaScriptInterface::showOAuthWindow *");
		// While paused is set, onPause skips appSleep, so covering this activity with the OAuth
		// window does not put JS to sleep.
		StateMachine.paused = true;

		StateMachine.oauthRequestId = requestId;

		final Intent oAuth = new Intent(getApplicationContext(), CGabboOAuthWindowActivity.class);
		oAuth.putExtra("OAuth_SERVICE_NAME_Key", mServiceName);
		oAuth.putExtra("OAuth_Load_URL_Key", mServiceURL);
		oAuth.putExtra("OAuth_Callback_URL_Key", callbackURL);
		oAuth.putExtra("OAuth_ADDITIONAL_HEADER_Key", mAdditionalHeader);
		// Request code 0. onActivityResult ignores the code and the result and only restores the
		// look of this activity.
		startActivityForResult(oAuth, 0);
	}


//+***********************************************************************
//+
//+		function:		setScreenAwake
//+
//+		purpose:		keeps the screen on or lets it turn off
//+
//+		variables:		awake - whether the screen stays on
//+
//+		return:			none
//+
//+***********************************************************************

	public void setScreenAwake(boolean awake)
	{

		Logger.debug("GBO-MAINA", "setScreenAwake is " + awake);
		runOnUiThread(new KeepScreenOnRunnable(this, awake));


	}


//+*********************************************************************
//+
//+	function:	dispatchKeyEvent
//+
//+ purpose:	capture system buttons and dispatch them
//+
//+	variables:	event - Android key event
//+	return:		action taken
//+
//+*********************************************************************
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// A repeat count of 0 is the first press. Held keys then send only on even counts:
				// 0, 2 and 4 send, 1 and 3 do not.
				if ((event.getRepeatCount() == 0) || (event.getRepeatCount() % 2 == 0))
				{
					sendButtonPress("volumeUp", "buttonDown");
				}
			}
			else if (KeyEvent.ACTION_UP == event.getAction())
			{
				sendButtonPress("volumeUp", "buttonUp");
			}
			// Volume keys are consumed for every action, so the system never handles them.
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if ((event.getRepeatCount() == 0) || (event.getRepeatCount() % 2 == 0))
				{
					sendButtonPress("volumeDown", "buttonDown");
				}
			}
			else if (KeyEvent.ACTION_UP == event.getAction())
			{
				sendButtonPress("volumeDown", "buttonUp");
			}
			return true;
		default:
			// Every other key takes the default handling.
			return super.dispatchKeyEvent(event);
		}
	}

//+*********************************************************************
//+
//+	function:	onActivityResult
//+
//+ purpose:	called when the spawned sub-activity completes
//+
//+	variables:	requestCode - ID of request
//+             resultCode  - completion code
//+             data        - result data
//+	return:		none
//+
//+*********************************************************************

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Order matters: setContentAlpha also paints the decor blue, so black has to be set after
		// it. Any returning sub-activity gets this treatment.
		setContentAlpha(1.0f);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Logger.verbose("Fragment", "onConfigurationChanged");
		Resources res = this.getResources();
		// With rotation turned off in resources, orientation tracking and the blocker are skipped
		// entirely.
		final boolean allowRotation = res.getBoolean(R.bool.allow_rotation);
		if (allowRotation)
		{
			wasLandscape = false;
			// Only portrait to landscape counts. Since landscape is stored as UNDEFINED, a change
			// that starts from landscape never matches here.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				Logger.verbose("GBO-MAINA", "Configuration Changed from portrait to landscape");
				wasLandscape = true;

			}
			if (newConfig.orientation != orientation)
			{
				webFragment.setBlockerVisibility(true);
			}
			// Anything but portrait is stored as UNDEFINED, so each landscape configuration
			// compares unequal above and shows the blocker again.
			orientation = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ?
				Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_UNDEFINED;
		}
		super.onConfigurationChanged(newConfig);
	}

//+*********************************************************************
//+
//+	function:	onCreate
//+
//+ purpose:	initialize the class
//+
//+	variables:	savedInstanceState - saved state
//+	return:		none
//+
//+*********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.info("GBO-MAINA", "* CGabboMainActivity::onCreate *");

		// Hardware acceleration is on for every release whose version string does not contain
		// 4.0.3.
		if (!Build.VERSION.RELEASE.contains("4.0.3"))
		{
			Window window = getWindow();
			if (window != null)
			{
				window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}

		// contains matches substrings, so 4.1.2 and 4.0.4 set the flag, and so would a string such
		// as 14.1.
		if (Build.VERSION.RELEASE.contains("4.1") || Build.VERSION.RELEASE.contains("4.0"))
			StateMachine.ssdpFlag = true;

		pausedBySleep = false;
		setContentView(R.layout.main);

		// only add the web fragment on a fresh start
		if (savedInstanceState == null)
		{
			// On a recreate from saved state the system restores the fragment by its tag, so
			// adding it again would leave two copies.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			webFragment = new MainFragment();
			ft.replace(R.id.webFragment, webFragment, "Web_Fragment");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
		else
		{
			webFragment = (MainFragment) getFragmentManager().findFragmentByTag("Web_Fragment");
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			orientation = Configuration.ORIENTATION_PORTRAIT;

		//+ save us for future quick access by singleton
		AppFactory.getInstance().setMainActivity(this);

		// This has to come after setContentView so that child 0 is the inflated layout root whose
		// layout changes the listener watches.
		final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		final MainActivityHelper helper = AppFactory.getInstance().getBridge();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this, activityRootView, helper));

	} // onCreate

//+*********************************************************************
//+
//+	function:	onPause
//+
//+ purpose:	tell JS that the app goes to sleep
//+
//+	variables:
//+	return:		none
//+
//+*********************************************************************
	@Override
	protected void onPause()
	{
		Logger.debug("GBO-MAINA", "onPause");
		MainActivityHelper.clearReady();

		wasLandscape = false;

		final MainActivityHelper helper = AppFactory.getInstance().getBridge();
		// appSleep is sent only while running and not paused for the OAuth window. pausedBySleep
		// records that so onResume sends the matching appWake.
		if (helper != null && StateMachine.running && !StateMachine.paused)
		{
			helper.sendAppState("appSleep");
			pausedBySleep = true;
		}

		super.onPause();
	}

//+*********************************************************************
//+
//+	function:	onResume
//+
//+ purpose:	tell JS that the app woke up and restart status updates
//+
//+	variables:
//+	return:		none
//+
//+*********************************************************************


	@Override
	protected void onResume()
	{
		Logger.debug("GBO-MAINA", "onResume");
		MainActivityHelper.setReady();

		if (wasLandscape == true)
		{
			loadIndexPage();
		}

		final MainActivityHelper helper = AppFactory.getInstance().getBridge();
		// appWake and the dialog dismissal follow only a pause that sent appSleep. The flag is
		// reset on every resume.
		if (helper != null && StateMachine.running && pausedBySleep)
		{
			helper.sendAppState("appWake");
			LoadingDialog.dismissDialog();
		}
		pausedBySleep = false;
		updateStatus();
		super.onResume();
	}

} // CGabboMainActivity
