/*
 * Drives the main activity's web view: it creates and configures the view inside the fragment,
 * decides whether the bundled web UI must be unpacked, loads its index page, and sends JSON
 * messages to page scripts through the shared bridge. loadUi either unpacks files through
 * FilesUnarchiver, whose result comes back through the fragment's observer into handleUpdate, or
 * goes straight to loadHtmlFiles. Both paths end in IndexPageLoader and WaitForReadyTask, which
 * load the URL once the static ready flag is set. initialize has to run first, because it sets the
 * activity, packageManager and nativeBridge that the other methods use. Teardown posts a
 * WebViewDestroyer that clears webView, which attachWebView waits for.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tellalin.retailsalesdemo.R;
import com.tellalin.retailsalesdemo.android.websocket.WebSocketClientHandler;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityHelper
{
  /**
   * Set in initialize and null until then; several methods check for null before using it.
   */
  CGabboMainActivity activity = null;
  WebView webView = null;
  /**
   * Put in front of Build.MANUFACTURER in the user agent.
   */
  private final String manufacturerPrefix = "Manufacturer/";
  private final String debugMethodName = "setWebContentsDebuggingEnabled";
  /**
   * API level from which web contents debugging is turned on for debuggable builds.
   */
  private final int debugSdkVersion = 19; // Android 4.4
  private PackageManager packageManager = null;
  /**
   * Lets destroyWebView post a teardown at most once until attachWebView creates a new view and
   * resets it.
   */
  boolean webViewDestroyed = false;
  /**
   * Filled again on every getScreenSize call.
   */
  DisplayMetrics displayMetrics;
  /**
   * Static, set through setReady and polled from a background thread by WaitForReadyTask.
   */
  static boolean ready;
  boolean loading;
  /**
   * Static bridge to page scripts, set in initialize; IndexPageLoader and sendToJs both use it.
   */
  static JavaScriptInterface nativeBridge;
  
  MainActivityHelper()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::CGabboMainActivityHelper *");
  }
  
  
  /**
   * Appends " Manufacturer/<maker>" when the maker is known, then the app token with a per-install
   * UUID, to the web view's default user agent. The UUID is created once and stored in
   * StateMachine data under user_agent_uuid, and later calls reuse it as long as that entry holds
   * it.
   */
  private String buildUserAgent(String curUserAgent) {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::getUserAgentString *");
    String uuid = StateMachine.getData("user_agent_uuid");
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      StateMachine.putData("user_agent_uuid", uuid);
    }
    String manufacturer = Build.MANUFACTURER;
    if (manufacturer != null && manufacturer.length() > 0) {
      curUserAgent += " " + manufacturerPrefix + manufacturer;
    }
    curUserAgent += " SOUNDTOUCH_MOBILE_APP/" + uuid;
    return curUserAgent;
  }
  
  
  /**
   * Posts to the UI thread because IndexPageLoader works on the web view; the lock covers only the
   * posting, not the load.
   */
  private synchronized void loadHtmlFiles(final String directory, final String htmlname, final boolean filesChanged)
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::loadHtmlFiles *");
    activity.runOnUiThread(new IndexPageLoader(this, directory, htmlname, filesChanged));
  }
  
  
  /**
   * Ends WaitForReadyTask's polling loop; clearReady resets the flag so a later load waits again.
   */
  public static void setReady()
  {
    ready = true;
  }
  
  
  public static void clearReady()
  {
    ready = false;
  }
  
  
  /**
   * Sets up the web view with a console-logging client, JavaScript on, no HTTP cache and the
   * extended user agent. From API 16, pages loaded from file URLs may reach any origin. From API
   * 19, in debuggable builds only, remote web contents debugging is switched on through
   * reflection, and any failure there is ignored.
   */
  @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
  private void initWebView()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::initWebview *");
    webView.setWebChromeClient(new ConsoleLogClient(this));
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setRenderPriority(RenderPriority.HIGH);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setUserAgentString(buildUserAgent(webSettings.getUserAgentString()));
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      webSettings.setAllowUniversalAccessFromFileURLs(true);
    }
    if (Build.VERSION.SDK_INT >= debugSdkVersion) {
      try {
        // Nonzero only when the installed app is marked debuggable.
        int flags = AppFactory.getInstance().getContext().getPackageManager()
            .getApplicationInfo(AppFactory.getInstance().getContext().getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE;
        if (flags != 0) {
          Class<?> wvClass = Class.forName("android.webkit.WebView");
          // Throws if the method does not exist, which jumps to the catch before the loop runs.
          wvClass.getMethod(debugMethodName, boolean.class);
          Method[] methods = wvClass.getDeclaredMethods();
          for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().contentEquals(debugMethodName)) {
              // The method is static, so the class object passed as receiver is ignored.
              methods[i].invoke(wvClass, true);
            }
          }
        }
      } catch (Exception ex) {
        // swallow silently
      }
    }
    // true also removes disk cache files, which together with LOAD_NO_CACHE makes each start fetch
    // fresh content.
    webView.clearCache(true);
  }
  
  
  /**
   * Compares the current minor version with the one stored under version_minor_num and stores the
   * current one when it differs. With nothing stored, it only records the version and returns
   * false; with "41" stored and current "42", it returns true and saves "42".
   */
  private boolean isNewVersionInstalled()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::isNewAppVersionInstalled *");
    boolean isNewVersion = false;
    
    String version = getMinorVersion();
    String oldVersion = StateMachine.getData("version_minor_num");
    if (oldVersion != null)
    {
      if (!version.equals(oldVersion))
      {
        isNewVersion = true;
        StateMachine.putData("version_minor_num", version);
      }
    }
    else {
      StateMachine.putData("version_minor_num", version);
    }
    return isNewVersion;
  }
  
  
  /**
   * Returns the text after the last dot: "2.3.17" gives "17". With no dot, lastIndexOf returns -1,
   * so the whole name comes back, and an empty name gives "".
   */
  private String getMinorVersion()
  {
    String version = getVersionName();
    int i = version.lastIndexOf(".");
    return version.substring(i + 1);
  }
  
  
  /**
   * Reads the "extver" manifest meta-data entry. It returns null when packageManager is not set,
   * when the package lookup fails, or when there is no meta-data bundle (the NullPointerException
   * is caught).
   */
  final String getExtendedVersion()
  {
    String result = null;
    try
    {
      if (packageManager != null) {
        ApplicationInfo ai = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        result = ai.metaData.getString("extver");
      }
    }
    catch (NameNotFoundException e) {
      Logger.errorWithException("GBO-MAINH", "Failed to load meta-data, NameNotFound: ", e);
    }
    catch (NullPointerException e) {
      Logger.errorWithException("GBO-MAINH", "Failed to load meta-data, NullPointer: ", e);
    }
    Logger.debug("GBO-MAINH", "Extended Version Info =  " + result);
    return result;
  }
  
  
  /**
   * Diagonal in inches, from pixels divided by dots per inch on each axis. For example, 1080x1920
   * at 440 dpi gives 2.45 and 4.36 inches, so sqrt(6.03 + 19.04) is about 5.01.
   */
  public double getScreenSize(Display display)
  {
    displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0D);
    double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0D);
    double screenInches = Math.sqrt((x + y));
    Logger.debug("GBO-MAINH", "Screen size = " + screenInches);
    return screenInches;
  }
  
  
  public String getResourceString(int res_id)
  {
    return activity.getResources().getString(res_id);
  }
  

  /**
   * Ties the helper to the main activity from AppFactory, registers it with
   * WebSocketClientHandler, creates and shows the loading dialog, takes the bridge, marks the
   * state machine as not running and opens the log. Everything that uses activity, packageManager
   * or nativeBridge depends on this having run.
   */
  void initialize()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::initialize *");
    activity = AppFactory.getInstance().getMainActivity();
    packageManager = activity.getPackageManager();
    
    WebSocketClientHandler.setParent(this);
    LoadingDialog.createInstance(activity);
    nativeBridge = AppFactory.getInstance().getJsInterface();
    
    StateMachine.running = false;
    LoadingDialog.showDialog();
    Logger.open();
  }
  
  
  /**
   * Waits until no web view is held, then creates one in the fragment's placeholder
   * and sets the back key listener on it.
   * @param newFragment - the MainFragment that hosts the web view
   */
  void attachWebView(MainFragment newFragment)
  {
    // Polls every 50 ms until an earlier WebViewDestroyer has cleared webView.
    try {
      while (webView != null) {
        Thread.sleep(50);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    FrameLayout layout = (FrameLayout) newFragment.getView().findViewById(R.id.webview_placeholder);
    // An interrupt ends the wait early with webView possibly still set; in that case the existing
    // view is kept and only its key listener is replaced.
    if (webView == null) {
      webView = new WebView(AppFactory.getInstance().getMainActivity());
      webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
      initWebView();
      layout.addView(webView);
      // Lets a later destroyWebView tear this new view down.
      webViewDestroyed = false;
    }
    webView.setOnKeyListener(new BackKeyListener(this));
  }
  

  /**
   * Sends {"method": state, "params": null, "id": null}; nothing is sent before a web view exists.
   */
  public synchronized void sendAppState(String state)
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::appCurrentState *");
    
    // Only report the app state once a web view exists
    if (webView != null)
    {
      final JSONObject result = new JSONObject();
      try {
        result.put("method", state);
        result.put("params", JSONObject.NULL);
        result.put("id", JSONObject.NULL);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      sendToJs(result);
    }
  }


  /**
   * Load the specified index.html file to be displayed.
   * @param html_dir - directory containing the html content
   * @param fileName - name of the html file to load
   * @param filesChanged - flag indicating whether the previous html directory is deleted after loading
   */
  void loadUi(String html_dir, String fileName, boolean filesChanged)
  {
    // With html_dir set and a changed minor version, a fresh unpack runs. With html_dir set and
    // the same version, the existing files load directly. With html_dir null, legal assets are
    // extracted and the UI is unpacked into the stored curr_dir or a new directory. Unpack results
    // reach the web fragment, which calls handleUpdate.
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::loadUI *");
    LoadingDialog.showDialog();
    // Milliseconds since the epoch, used as a fresh directory name for each new unpack.
    long now = Calendar.getInstance().getTime().getTime();
    if (html_dir != null)
    {
      if (isNewVersionInstalled()) {
        UnzipRequest act = new UnzipRequest();
        act.destination = Long.toString(now);
        // handleUpdate passes this flag on as filesChanged, so after the load the directory
        // previously stored as curr_dir is deleted.
        act.overwrite = true;
        FilesUnarchiver.runWithObserver(act, activity.getApplicationContext(),
            AppFactory.getInstance().getWebFragment());
      } else {
        loadHtmlFiles(html_dir, fileName, filesChanged);
      }
    }
    else if (activity != null)
    {
      // extract the legal files from the assets
      FilesUnarchiver.extractAssets(activity.getApplicationContext(), "legal");
      
      UnzipRequest act = new UnzipRequest();
      act.destination = StateMachine.getData("curr_dir");
      
      // Used when no directory has been stored yet.
      if (act.destination == null) {
        act.destination = Long.toString(now);
      }

      String minorVer = getMinorVersion();
      // Stored here so the next loadUi with a directory compares against this version.
      StateMachine.putData("version_minor_num", minorVer);
      
      FilesUnarchiver.runWithObserver(act, activity.getApplicationContext(),
          AppFactory.getInstance().getWebFragment());
    }
  }
  
  
  /**
   * Handles the result of an update: loads index.html on success,
   * otherwise shows the error in a dialog.
   * @param observable - the notifying observable
   * @param data - payload
   */
  public void handleUpdate(Observable observable, Object data) {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::update *");
    
    // errorCode 0 means success. Any other value is used as a string resource id for the dialog
    // title, and the dialog's button leads to exit.
    UnzipRequest act = (UnzipRequest) data;
    if (act.errorCode == 0) {
      loadHtmlFiles(act.destination, "index.html", act.overwrite);
    } else {
      LoadingDialog.dismissDialog();
      new AlertDialog.Builder(activity).setTitle(getResourceString(act.errorCode))
          .setPositiveButton(R.string.Ok_message, new ErrorDialogListener(this)).create().show();
    }
  }
  

  /**
   * Every outgoing message goes through here; synchronized so calls from different threads reach
   * the bridge one at a time.
   */
  public synchronized void sendToJs(final JSONObject params)
  {
    nativeBridge.loadUrlNoForce(params);
  }
  
  
  /**
   * Repeat calls do nothing once the flag is set. releaseDialog also releases the LoadingDialog.
   * The actual removal runs later on the UI thread, and if webView or activity is null the flag is
   * still set but nothing is posted.
   */
  void destroyWebView(final boolean releaseDialog)
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::destroyCurrentWebview *");
    if (webViewDestroyed) {
      Logger.info("GBO-MAINH", "will NOT destroy webview");
    } else {
      Logger.info("GBO-MAINH", "will destroy webview");
      webViewDestroyed = true;
      if (releaseDialog)
        LoadingDialog.releaseInstance();
      if (webView != null)
        if (activity != null) {
          activity.runOnUiThread(new WebViewDestroyer(this));
        }        
    }
  }
  
  
  /**
   * Steps run in order: destroy the web view and dialog, set the destroy state, close the log,
   * reset AppFactory, then finish. The activity field is still set here, so finish works after the
   * reset.
   */
  public synchronized void exitService()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::serviceExiting *");
    
    destroyWebView(true);
    
    StateMachine.setState(StateMachine.STATE_ACTIVITY_ONDESTROY);
    
    Logger.close();
    try {
      AppFactory.reset();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    Logger.info("GBO-MAINH", "************ CALLING FINISH *************");
    activity.finish();
  }
  
 
  /**
   * Replies to the page's OAuth request, using the stored request id, with {"result":
   * {"callbackURL": url or null}, "error": null, "id": ...}; null means the user cancelled. Clears
   * StateMachine.paused once the reply is handed to the bridge.
   */
  public void sendOAuthResult(final String callbackUrl)
  {
    if(callbackUrl != null) {
      Logger.info("GBO-MAINH", "* CJavaScriptInterface::sendOAuthResult Callback URL = " + callbackUrl);
    }
    try {
      JSONObject result = new JSONObject();
      if(callbackUrl != null) {
        result.put("callbackURL", callbackUrl);
      }
      else {
        result.put("callbackURL", JSONObject.NULL);
      }
      JSONObject params = new JSONObject();
      params.put("result", result);
      params.put("error", JSONObject.NULL);
      params.put("id", StateMachine.oauthRequestId);   
      sendToJs(params);
      StateMachine.paused = false;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  
  /**
   * Called on the UI thread by WaitForReadyTask once ready is set. The page loads while the view
   * is INVISIBLE. When filesChanged is true, the directory stored as curr_dir is deleted before
   * the new path replaces it; in the other order the old path would already be lost.
   */
  void loadHtmlFilesAfterResume(final String url, final String extractFolderPath, boolean filesChanged)
  {
    Logger.debug("GBO-MAINH", "loadHtmlFilesAfterOnResume");
    webView.loadUrl(url);
    webView.setVisibility(View.INVISIBLE);
    if (filesChanged) {
      FilesUnarchiver.deleteRecursively(FilesUnarchiver.getAppDir(StateMachine.getData("curr_dir")));
    }
    StateMachine.putData("curr_dir", extractFolderPath);
  }
  
  
  /**
   * Sends {"method": "keyboardEvent", "params": true or false, "id": null}.
   */
  public void sendKeyboardEvent(boolean keyboardVisibilityInfo)
  {
    Logger.info("GBO-MAINH", "* CJavaScriptInterface::sendKeyboardEvent Keyboard visibility = " + keyboardVisibilityInfo);
    try {
      JSONObject params = new JSONObject();
      params.put("method", "keyboardEvent");
      params.put("params", keyboardVisibilityInfo);
      params.put("id", JSONObject.NULL);
      sendToJs(params);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  

  /*===========================================================================
   * Package Access Methods
   *===========================================================================*/

  WebView getWebView()
  {
    return webView;
  }
  
  
  /**
   * Takes the back-pressed path to the same prepare-to-exit state the error dialog uses.
   */
  void exitApp()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::onBackPressed *");
    Logger.debug("GBO-MAINH", "onBackPressed()");
    StateMachine.setState(StateMachine.STATE_MAIN_APP_PREPARE_TO_EXIT);
  }
  
  
  /**
   * Get current version of this application
   *
   * @return String . Version name
   */
  String getVersionName()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::getVersionName *");
    // Stays "" when packageManager or activity is not set or the lookup fails.
    String versionName = "";
    try {
      if (packageManager != null && activity != null) {
        PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        versionName = packageInfo.versionName;
      }
    } catch (NameNotFoundException e) {
      Logger.errorWithException("GBO-MAINH", "Problem in retrieving version name!", e);
    }
    Logger.debug("GBO-MAINH", "Application Version Name =  " + versionName);
    return versionName;
  }
  
  
  /**
   * Get current version of this application
   *
   * @return int . Version code
   */
  int getVersionCode()
  {
    Logger.info("GBO-MAINH", "* CGabboMainActivityHelper::getVersionCode *");
    // Stays 0 when packageManager is not set or the lookup fails.
    int versionCode = 0;
    try {
      if (packageManager != null) {
        PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        versionCode = packageInfo.versionCode;
      }
    } catch (NameNotFoundException e) {
      Logger.errorWithException("GBO-MAINH", "Problem in retrieving version Code!", e);
    }
    Logger.debug("GBO-MAINH", "Application Version Code =  " + versionCode);
    return versionCode;
  }
  
  
  /**
   * True when at least one installed activity handles ACTION_VIEW for application/pdf with the
   * default category.
   */
  public boolean hasPdfViewer() {
    Intent testIntent = new Intent(Intent.ACTION_VIEW);
    testIntent.setType("application/pdf");
    List<?> list = activity.getPackageManager().queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }
}
