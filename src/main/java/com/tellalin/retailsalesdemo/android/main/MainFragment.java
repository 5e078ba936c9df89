/*
 * Hosts the web UI: it inflates the layout that holds the web view placeholder and the rotation
 * blocker, and registers itself with AppFactory when constructed so the unpacker can notify it.
 * onActivityCreated, running after the view exists, attaches the web view through the helper,
 * initialises StateMachine, sets the starting states and starts the service. As an Observer it
 * forwards unpack results to the helper's handleUpdate, and onDestroy tears down the web view and
 * loading dialog.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.retailsalesdemo.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment that shows the web ui
 */
public class MainFragment extends Fragment implements Observer
{
  private static final Double defaultScale = 7.5;
  private MainActivityHelper helper = null;
  private View rootView = null;
  /**
   * Package-visible so BlockerVisibilityTask and BlockerFadeListener can toggle it; set in
   * onCreateView.
   */
  View rotateBlocker = null;
  
  
  public MainFragment()
  {
    AppFactory.getInstance().setWebFragment(this);
  }
  

  /**
   * Builds a multi-line report of version name and code, target and running SDK, and requested
   * permissions. Any exception ends the report early and returns the text built so far.
   */
  private String getAppInfo()
  {
    String appInfo = "";
    try {
      PackageManager pm = getActivity().getPackageManager();
      String packageName = getActivity().getPackageName();

      // Add version name and code
      appInfo += "\nVersionName: " + pm.getPackageInfo(packageName, 0).versionName;
      appInfo += "\nVersionCode: " + pm.getPackageInfo(packageName, 0).versionCode;
      
      // Add Target API Level
      appInfo += "\ntargetSdkVersion: " + pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).applicationInfo.targetSdkVersion;

      // Add current API Level
      appInfo += "\nBuild.VERSION.SDK_INT: " + Build.VERSION.SDK_INT;
      appInfo += "\nBuild.VERSION.CODENAME: " + Build.VERSION.CODENAME;
      appInfo += "\nBuild.VERSION.RELEASE: " + Build.VERSION.RELEASE;

      String[] perms = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
      appInfo += "\nPermissions: ";
      for (String perm : perms) {
        appInfo += perm + "\n";
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return appInfo;
  }
  
  
  /**
   * Safe to call off the UI thread because the task is posted there; the fragment has to be
   * attached so getActivity() is not null.
   */
  public void setBlockerVisibility(final boolean block) {
    Logger.debug("GBO-FRAG", "* CGabboMainFragment::setBlockerVisibility * " + block);
    getActivity().runOnUiThread(new BlockerVisibilityTask(this, block));
  }


  /*===========================================================================
   * Overridden Fragment Methods
   *===========================================================================*/

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    Logger.verbose("Fragment", "onActivityCreated()");
    Logger.init();
    Logger.wtf("APPLICATION INFO", getAppInfo());
    
    Logger.info("GBO-FRAG", "* CGabboMainFragment::onCreate *");
    
    // Needs getView(), which exists because onCreateView runs before this method. It can block
    // while an earlier web view is still being destroyed.
    AppFactory.getInstance().getBridge().attachWebView(this);
    
    StateMachine.init();
    // helper is set only here, and onDestroy and update both depend on it.
    helper = AppFactory.getInstance().getBridge();
      
    // Without rotation, the dialog-none state is set first; both branches then move on to
    // main-app-init.
    if (!AppFactory.getInstance().getContext().getResources().getBoolean(R.bool.allow_rotation)) {
      Logger.debug("GBO-FRAG", "rotation not allowed");
      StateMachine.setState(StateMachine.STATE_DIALOG_NONE);
    } else {
      Logger.debug("GBO-FRAG", "rotation allowed");
    }
    StateMachine.setState(StateMachine.STATE_MAIN_APP_INIT);
    
    StateMachine.startService();
  }
  

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Logger.verbose("Fragment", "onCreate()");
  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Logger.verbose("Fragment", "onCreateView()");
    rootView = inflater.inflate(R.layout.webview, container, false);
    rotateBlocker = rootView.findViewById(R.id.rotate_blocker);
    return rootView;
  }
  
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Logger.info("GBO-FRAG", "* CGabboMainFragment::onDestroy *");
    // true also releases the loading dialog.
    helper.destroyWebView(true);
    Logger.info("GBO-FRAG", "************ DESTROYED *************");
  }

  
  @Override
  public void update(Observable observable, Object data)
  {
    Logger.info("GBO-FRAG", "* CGabboMainFragment::update *");
    // data is passed through unchanged; the helper casts it to UnzipRequest.
    helper.handleUpdate(observable,  data);
  }
}
