package com.tellalin.retailsalesdemo.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tellalin.retailsalesdemo.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

//###########################################################
//+
//+	CGabboOAuthWindowActivity
//+
//+ derived from Activity, represents a Java activity dialog to handle OAuth for services
//+
//###########################################################

public class CGabboOAuthWindowActivity extends Activity
{
	// JavaScript file name
	private final String jsFileName = "oauth_common.js";

	//+ service name
	String serviceName;

	// Service location URL
	String serviceUrl;

	// Server call back URL
	String callbackUrl;

	// using additional parameters
	boolean additionalHeader = false;

	// Web view 
	WebView webView;

	//+ button
	private ImageButton closeButton;

	// Progress bar layout
	ProgressBar progressBar;

	/**
	 * Marker used to cut the callback URL out of the decoded service URL when no callback extra is
	 * given.
	 */
	private final String redirectParam = "redirect_uri=";

//+*********************************************************************
//+
//+	function:	setUrlForService
//+
//+ purpose:	read the service name and URLs from the intent
//+
//+	variables:	none
//+	return:		none
//+
//+*********************************************************************

	private void setUrlForService()
	{
		// read window data
		Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService *");

		// Each extra is copied only when present; a missing one leaves the field at its earlier
		// value.
		if (getIntent().getStringExtra("OAuth_SERVICE_NAME_Key") != null)
		{
			serviceName = getIntent().getStringExtra("OAuth_SERVICE_NAME_Key");
			Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService mServiceName = " + serviceName);
		}

		if (getIntent().getStringExtra("OAuth_Load_URL_Key") != null)
		{
			serviceUrl = getIntent().getStringExtra("OAuth_Load_URL_Key");
			Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService mServiceURL = " + serviceUrl);
		}

		additionalHeader = getIntent().getBooleanExtra("OAuth_ADDITIONAL_HEADER_Key", false);

		// An empty callback extra counts as absent and leads to extraction from the service URL.
		if (getIntent().getStringExtra("OAuth_Callback_URL_Key") != null &&
			getIntent().getStringExtra("OAuth_Callback_URL_Key").length() > 0)
		{
			callbackUrl = getIntent().getStringExtra("OAuth_Callback_URL_Key");
			Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService mServiceCallbackURL = " + callbackUrl);
		}

		if (serviceUrl == null)
		{
			finish();
			return;
		}

		if (callbackUrl == null || callbackUrl == "")
		{
			try
			{
				// Decoding first means the extracted callback is in decoded form. For example,
				// a?redirect_uri=cb&scope=s splits into "a?" and "cb&scope=s", and cb becomes
				// callbackUrl. Without the marker, a null OAuth result goes to JS.
				String url = URLDecoder.decode(serviceUrl, "UTF-8");
				String[] result = url.split(redirectParam);

				for (int i = 0; i < result.length; i++) 
				{
					Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService extracted URL = " + result[i]);
				}

				if (result.length > 1)
				{
					String[] resultArray = result[1].split("&");
					// split drops trailing empty strings, so a length of 0 happens only when the
					// text after the marker is all ampersands.
					if (resultArray.length > 0)
					{
						callbackUrl = resultArray[0];
					}
					else
					{
						AppFactory.getInstance().getBridge().sendOAuthResult(null);
					}
				}
				else
				{
					AppFactory.getInstance().getBridge().sendOAuthResult(null);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				// On this path callbackUrl stays unset.
				Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService URLDecoder unsupported encording exception");
			}
		}
	}// setUrlForService ()


//+*********************************************************************
//+
//+	function:	getJsAsString
//+
//+ purpose:	read in the contents of a JS file
//+
//+	variables:	none
//+	return:		string containing file
//+
//+*********************************************************************

	final String getJsAsString()
	{
		// An empty string is returned when the file cannot be read, so callers get no script
		// rather than an exception.
		String result = "";
		BufferedReader br = null;

		Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::getJsAsString ");

		// The script is read from the js folder of the current content directory.
		String fileName =
			FilesUnarchiver.getAppDir(StateMachine.getData("curr_dir")).getAbsolutePath() + "/js/" + jsFileName;

		try
		{
			StringBuilder sb = new StringBuilder();
			String line;

			String lineseparator = System.getProperty("line.separator");

			try
			{
				br = new BufferedReader(new FileReader(fileName));

				while ((line = br.readLine()) != null)
				{
					sb.append(line);
					// readLine strips line ends, so the platform separator is added after every
					// line, including the last.
					sb.append(lineseparator);
				}

				result = sb.toString();

			}
			finally
			{
				if (br != null)
				{
					// A failure to close is swallowed so it cannot replace the read result or an
					// earlier exception.
					try
					{
						br.close();
					}
					catch (Exception closeException)
					{
						// failure to close is ignored
					}
				}
			}

		}
		catch (Exception e)
		{

			Logger.errorWithException("GBO-OAUTH", "Failed to OAuth JS file", e);

		}

		return result;

	} // getJsAsString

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
	public void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::onCreate *");
        
        // set the layout for our OAuth dialog window
        setContentView(R.layout.oauth_layout);
        
        // fill in the web view with our view
        webView = (WebView)  findViewById(R.id.web_freagment);
        webView.getSettings().setJavaScriptEnabled(true);
        // No cache and cleared cookies mean each OAuth attempt starts without an earlier session.
        // CookieSyncManager.createInstance has to run before CookieManager is used on older
        // platforms.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new OAuthWebViewClient(this));
        
        // clear cookies before we load a new page
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        
        // create a listener to make our X close the window
        closeButton = (ImageButton)  findViewById(R.id.imageButton_close_oauth);
        
        closeButton.setOnClickListener(new OAuthCancelListener(this));
        
        // set up our progress layout
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    } 

//+*********************************************************************
//+
//+	function:	onStart
//+
//+ purpose:	initialize the data fields and UI
//+
//+	variables:	none
//+	return:		none
//+
//+*********************************************************************

	@Override
	public void onStart()
	{
		super.onStart();
		Logger.info("GBO-OAUTH", "* CGabboOAuthWindowActivity::onStart *");

		// set fade in animation effect
		getWindow().setWindowAnimations(R.style.FadeInAnimation);

		// A return to the window keeps the page it shows, and the sign-in begun on it.
		if (webView.getUrl() != null)
		{
			return;
		}

		progressBar.setVisibility(View.VISIBLE);

		// set current activity transparency
		AppFactory.getInstance().getMainActivity().setContentAlpha(.80f);

		// Must run before loading, since it fills serviceUrl and additionalHeader from the intent.
		// It runs on every onStart until a page is loaded. Without a URL it finishes the window.
		setUrlForService();
		if (serviceUrl == null)
		{
			return;
		}

		if (additionalHeader == true)
		{
			// Extra headers from StateMachine are sent only when the intent asked for them.
			webView.loadUrl(serviceUrl, StateMachine.additionalHeaders);

		}
		else
		{
			webView.loadUrl(serviceUrl);
		}
	} // onStart

}
