/*
 * Connects Android Wi-Fi state to the JavaScript page: requests from the page (getNetStats,
 * setSsid) are stored as pending ids, and the answers go back through JavaScriptInterface as JSON
 * objects that carry that id. getNetStats usually starts a scan, and the SCAN_RESULTS broadcast
 * that WifiStateReceiver catches then calls sendScanResults; setSsid starts a connection, which
 * the next relevant CONNECTIVITY_CHANGE or a timeout task answers. The receiver, the timer thread
 * and callers share netStatsRequestId, setSsidRequestId and pendingSsid, where -1 and null mean
 * nothing is pending.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tellalin.retailsalesdemo.android.ssdp.Network;
import com.tellalin.retailsalesdemo.android.ssdp.TimerRegistry;

/**
 * Handles network related notifications and interacting with WiFi Manager.
 */
public class WifiStateChange 
{
	private final String logTag = "GBO-WIFISC";
	
	/**
	 * Broadcast actions the receiver is registered for; WifiStateReceiver matches the same
	 * strings, ignoring case.
	 */
	private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
	private final String scanResultsAction = "android.net.wifi.SCAN_RESULTS";
	
	/**
	 * Last Wi-Fi state seen by isNetworkDetailsChanged.
	 */
	private boolean wasConnected = false;
	private String lastSsid = "";

	/**
	 * Id of the getNetStats request waiting for scan results, or -1 when none is pending.
	 */
	int netStatsRequestId = -1;
	/**
	 * Id and target SSID of the setSsid request in progress; sendSetSsidResult resets them to -1
	 * and null.
	 */
	int setSsidRequestId  = -1;
	String pendingSsid = null;

	/**
	 * Static so that StartJmDnsRunnable can read it; stopJmDns sets it.
	 */
	static boolean jmDnsDisabled = false;
	
	public BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);

	/**
	 * Builds the getNetStats reply from the latest scan: each access point becomes one entry,
	 * strongest first, and only entries whose SSID equals the connected one get the interface
	 * address. An entry is enabled only when it matches the connected SSID and an address was
	 * found. With no request pending, the reply is an empty array with id -1.
	 */
	void sendScanResults(Context context) throws JSONException
	{		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		List<ScanResult> results = wifiManager.getScanResults();
		
		ScanResultComparator comparator = new ScanResultComparator(this);
		Collections.sort(results, comparator);
		
		String connectedSsid = getCurrentSsid();
		
		JSONArray array = new JSONArray();
		
		int id = netStatsRequestId;
		
		if(id != -1)
		{
			Logger.debug(logTag, "Processing getNetStats");
			
			//make sure that id put into the response packet is the same id that was sent to us in the getNetStats request
			
			Iterator<ScanResult> iterator = results.iterator();
			while(iterator.hasNext())
			{
				ScanResult scanResult = iterator.next();
				
				boolean connectedToRouter = false;
				String ipAddressStr = null;
				
				if(connectedSsid != null)
				{
					// Several access points can share the connected SSID, and each of them gets
					// the address.
					if(connectedSsid.equals(scanResult.SSID))
					{
						connectedToRouter = true;
						
						//fetch ip of interface connected to router
			    		try 
			    		{
			    			Network network = new Network();
			    			InetAddress inetAddress = network.getNetworkAddress();
			    			if(inetAddress != null)
			    			{
			    				ipAddressStr = inetAddress.getHostAddress();
			    			}
			    			else
			    			{
				    			Logger.warn(logTag, "* CWifiStateChange::processSSIDList; InetAddress is Null for Network:" + connectedSsid);
				    		}
				        	
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				}
				
				JSONObject value = new JSONObject();
				value.put("ssid", scanResult.SSID);
				
				// JSONObject.NULL keeps the key present with a JSON null, whereas putting a Java
				// null would remove the key.
				if(ipAddressStr == null)
				{
					value.put("ip-addr", JSONObject.NULL);
				}
				else
				{
					value.put("ip-addr", ipAddressStr);
				}
				
				value.put("kind", "Wireless");
				
				boolean enabledTag = false;
				
				if(connectedToRouter)
				{
					if(ipAddressStr != null)
					{
						enabledTag = true;
					}
				}
				
				value.put("enabled", enabledTag);
				
				array.put(value);
			}
			
			// Cleared only after the array is built, so if building throws, the request stays
			// pending and the receiver can report the error with its id.
			netStatsRequestId = -1;
		}
		
		JSONObject object = new JSONObject();
		object.put("result", array);
		object.put("error", "");
		// E.g. pending id 5 with one matching network gives
		// {"result":[{"ssid":…,"ip-addr":…,"kind":"Wireless","enabled":true}],"error":"","id":5}.
		object.put("id", id);		
		
		Logger.verbose(logTag, "* CWifiStateChange::processSSIDList:" + object.toString());
		
		JavaScriptInterface jsInterface = AppFactory.getInstance().getJsInterface();
		jsInterface.loadUrl(object, false);
	}
	
	/**
	 * Answers the pending setSsid request with its id, then clears the id and pendingSsid in
	 * finally even if building the JSON fails, so a late timeout or broadcast no longer matches.
	 * Synchronized because the timer thread, the receiver and setSsid all call it.
	 */
	synchronized void sendSetSsidResult(boolean success)
	{		
		try
		{
			JSONObject object = new JSONObject();
			object.put("result", success);
			object.put("error", "");
			object.put("id", setSsidRequestId);
			
			Logger.verbose(logTag, "* CWifiStateChange::sendSetSSIDResult:" + object.toString());

			JavaScriptInterface jsInterface = AppFactory.getInstance().getJsInterface();
			jsInterface.loadUrl(object, false);
		}
		catch(JSONException e)
		{
			Logger.errorWithException(logTag, "Problem in creating setSSID JSON result object!", e);
		}
		finally
		{
			setSsidRequestId = -1;
			pendingSsid = null;
		}
	}
	
	/**
	 * True if a saved network has exactly this SSID once the quotes around stored SSIDs are
	 * removed, e.g. "Shop" matches Shop; the comparison is case-sensitive.
	 */
	private boolean isSsidConfigured(String SSID)
	{
	    Context mainContext = AppFactory.getInstance().getContext();
		WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
	    List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
	    Iterator<WifiConfiguration> iterator = networkList.iterator();

	    boolean status = false;
	    
	    while(iterator.hasNext())
	    {
	    	WifiConfiguration configuration = iterator.next();
	    	String currSsid = configuration.SSID.replace("\"", "");

	    	if(currSsid.equals(SSID))
	    	{
	    		status = true;
	    		break;
	    	}
	    }
		
	    return status;
	}
	
	/**
	 * Compares the current Wi-Fi state with the last one seen and records the new one, so each
	 * call changes state. E.g. from disconnected to connected on A gives true; A again gives
	 * false; B gives true; a drop gives true.
	 */
	final boolean isNetworkDetailsChanged()
	{
		String currentSsid = getCurrentSsid();
		boolean isConnected = isWifiConnected();
		
		boolean changed = false;
		
		if (wasConnected != isConnected) 
		{
			changed = true;  //Current state of Wifi is different than last known state
		}
		else
		{
			if (wasConnected && isConnected) 
			{
				if (!lastSsid.equals(currentSsid)) 
				{
					changed = true; //Wifi is connected now, but last known ssid is different
				}
			}
		}
	    
		// lastSsid is updated only while connected, so after a disconnect it still holds the old
		// name.
		if(isConnected)
		{
			lastSsid = currentSsid;
	    }
		wasConnected = isConnected;
		
		return changed;
	}
	
	/**
	 * Returns null when the connectivity service is unavailable, and isWifiConnected treats that
	 * as disconnected.
	 */
	private NetworkInfo getWifiNetworkInfo()
	{
		Context context = AppFactory.getInstance().getContext();
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;

        // wifi info
        if(connManager != null)
        {
            wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        
        return wifiInfo;
	}
	
	/**
	 * Sends a networkChange notification with null params and id; if the JSON cannot be built, it
	 * sends an error status with id 1 instead and no notification.
	 */
	final void sendNetworkChange()
	{
		Logger.error(logTag, "* sendNetworkChange *");
		
		JSONObject jsonObject = null;

		try
		{
			jsonObject = new JSONObject();
			jsonObject.put("method", "networkChange");
			jsonObject.put("params", JSONObject.NULL);
			jsonObject.put("id", JSONObject.NULL);
		}
		catch(JSONException e)
		{
			Logger.errorWithException(logTag, "Problem in creating networkChange JSON object!", e);
			
			int ERR_GENERAL = 1;
			sendErrorStatus(ERR_GENERAL);
			
			jsonObject = null;
		}
		
		
		if (jsonObject != null) 
		{
			Logger.verbose(logTag, "* CWifiStateChange::sendNetworkChange:" + jsonObject.toString());
			
			JavaScriptInterface jsInterface = AppFactory.getInstance().getJsInterface();
			jsInterface.loadUrlNoForce(jsonObject);
		}
	}
	
	/**
	 * One filter covers both connectivity and scan-result broadcasts; a failed registration is
	 * only logged.
	 */
	public void registerWifiReceiver()
	{
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(connectivityAction);
	    filter.addAction(scanResultsAction);
	    
	    try
	    {
	    	CGabboMainActivity main = AppFactory.getInstance().getMainActivity();
	    	main.registerReceiver(wifiReceiver, filter);
	    }
	    catch(Exception e)
	    {
	    	Logger.errorWithException(logTag, "registerReceiver failed!", e);
	    }
	}
	
	/**
	 * Records id first. With no setSsid pending or no SSID known, it replies at once with an empty
	 * list if Wi-Fi is down and otherwise starts a scan; if the pending SSID is already connected
	 * it scans; while connecting to a different SSID it replies at once with an empty list.
	 */
	public void getNetStats(int id) 
	{		
		netStatsRequestId = id;
		
		String currentSsid = getCurrentSsid();
		if(pendingSsid == null || currentSsid == null) //either no SSID pending or no SSID connected
		{
			if(currentSsid == null && isWifiConnected() == false)
			{
				//Wifi not connected
				Logger.debug(logTag, "No Network present");
				try
				{
					JSONArray array = new JSONArray();
					JSONObject object = new JSONObject();
					object.put("result", array);
					object.put("error", "");
					object.put("id", id);
					Logger.verbose(logTag, "* CWifiStateChange::getNetStats2:" + object.toString());
					JavaScriptInterface jsInterface = AppFactory.getInstance().getJsInterface();
					jsInterface.loadUrlNoForce(object);
					// Cleared so that later SCAN_RESULTS broadcasts do not answer this request
					// again.
					netStatsRequestId = -1;
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				//Look for fresh scan results, with connected SSID still in the newer list.
				WifiManager wifiManager = (WifiManager)AppFactory.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
				wifiManager.startScan();
			}
		}
		else if(pendingSsid.equals(currentSsid))
		{
			//Look for fresh scan results, with connected SSID still in the newer list.
			WifiManager wifiManager = (WifiManager)AppFactory.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.startScan();
		}
		else
		{
			Logger.debug(logTag, "Network change in progress getNetStats request not Honoured");
			try
			{
				JSONArray array = new JSONArray();
				JSONObject object = new JSONObject();
				object.put("result", array);
				object.put("error", "");
				object.put("id", id);
				Logger.verbose(logTag, "* CWifiStateChange::getNetStats1:" + object.toString());
				JavaScriptInterface jsInterface = AppFactory.getInstance().getJsInterface();
				jsInterface.loadUrlNoForce(object);
				netStatsRequestId = -1;
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
    	}		
	}
	
	/**
	 * Connects to ssidName for request id: it first fails any earlier pending request, adds an
	 * open network config if none exists, then enables the matching config and reconnects. The
	 * answer comes from WifiStateReceiver on a connectivity change, from the SetSsid timeout task,
	 * or at once when enabling or reconnecting fails.
	 */
	public void setSsid(String ssidName, int id)
	{		
		Logger.info(logTag, "* CWifiStateChange::setSSID: ssidName: " + ssidName);
		
		if (pendingSsid != null)
		{
			 // Replace old setSSID request with new one
			TimerRegistry.cancelTimer("SetSSID");
			// Runs before the fields below are overwritten, so the failure carries the old
			// request's id.
			sendSetSsidResult(false);
		}
		
		setSsidRequestId = id;
		pendingSsid = ssidName;

		Context mainContext = AppFactory.getInstance().getContext();
		WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);

		if (isSsidConfigured(pendingSsid) == false) 
		{
			WifiConfiguration wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + pendingSsid + "\"";
			// Open network only: with no key management, no password is set.
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiManager.addNetwork(wifiConfig);
			wifiManager.saveConfiguration();

			Logger.debug(logTag, "Added WifiConfig " + wifiConfig.toString());
		} 
		else 
		{
			Logger.debug(logTag, "WifiConfig for " + pendingSsid+ " already exists.");
		}

		List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
		Iterator<WifiConfiguration> iterator = networkList.iterator();

		boolean result = false;
		boolean networkEnabled = false;

		while (iterator.hasNext()) 
		{
			WifiConfiguration configuration = iterator.next();
			String currSsid = configuration.SSID.replace("\"", "");

			Logger.debug(logTag, "Part of Configured Networks List: " + currSsid);

			if (currSsid.equals(ssidName)) 
			{
				wifiManager.disconnect();
				// Passing true also disables every other saved network, so the device tries only
				// this one.
				networkEnabled = wifiManager.enableNetwork(configuration.networkId, true);

				result = wifiManager.reconnect();

				break;
			}
		}

		// Also reached when no saved config matches ssidName, because result stays false.
		if (!result || !networkEnabled) 
		{
			Logger.debug(logTag, "setSSID Failed! in connecting to incoming SSID ");
			sendSetSsidResult(false);
		} 
		else 
		{
			// The task keeps this id, so when it fires it fails only this request, and only if it
			// is still pending.
			TimerRegistry.scheduleTimer("SetSSID", 60, new SetSsidTimeoutTask(this, id));
		}
	}
	
	public void unregisterWifiReceiver()
	{
		CGabboMainActivity main = AppFactory.getInstance().getMainActivity();
		main.unregisterReceiver(wifiReceiver);
	}
	
	/**
	 * Sends a generic error result; the parameter becomes the reply id, e.g. the pending
	 * getNetStats id from WifiStateReceiver.
	 */
	public void sendErrorStatus(int id)
	{
		Logger.error(logTag, "* sendErrorStatus *");
		
		try
		{
			JSONObject object = new JSONObject();
			object.put("method", "result");
			object.put("params", JSONObject.NULL);
			object.put("error", true);
			object.put("id", id);
			
			Logger.verbose(logTag, "* CWifiStateChange::sendErrorStatus:" + object.toString());
			
			JavaScriptInterface jsInterface = AppFactory.getInstance().getJsInterface();
			jsInterface.loadUrlNoForce(object);			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Strips the quotes that WifiInfo puts around SSIDs, and returns null whenever Wi-Fi is not
	 * connected, even if WifiInfo still reports a name.
	 */
	public String getCurrentSsid()
	{
		String currentSsid = null;
		
		Context context = AppFactory.getInstance().getContext();
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		currentSsid = wifiInfo.getSSID();
		if(currentSsid != null)
		{
			currentSsid = currentSsid.replace("\"", "");
		}
		
		if(isWifiConnected() == false)
		{	
	    	currentSsid = null;
		}
    	
		return currentSsid;
	}

	public boolean isWifiConnected()
	{
		boolean isConnected = false;
		
		NetworkInfo networkInfo = getWifiNetworkInfo();
        
        if(networkInfo != null)
        {
    		isConnected = networkInfo.isConnected();
        }
		
		return isConnected;
	}
	
	/**
	 * Starts listening for the Wi-Fi broadcasts.
	 */
	void start()
	{
		registerWifiReceiver();
	}

	/**
	 * Stops listening for the Wi-Fi broadcasts and ends the periodic JmDNS browse.
	 */
	void stop()
	{
		unregisterWifiReceiver();
		stopJmDns();
	}

	/**
	 * Ties the periodic JmDNS timer to the service lifecycle.
	 */
	void onServiceStarted()
	{
		startJmDns();
	}

	void onServiceStopped()
	{
		stopJmDns();
	}

	public boolean isWifiEnabled()
	{
		return AppFactory.getInstance().getWifiHelper().getWifiManager().isWifiEnabled();
	}

	boolean isLanConnected()
	{
		return isWifiConnected();
	}

	/**
	 * Registered under the name JMDNS, which stopJmDns cancels; each tick runs JmDnsPeriodicTask.
	 */
	public void startJmDns()
	{
        //Create periodic JMDNS timer
		TimerRegistry.startTimer("JMDNS", 10, false, new JmDnsPeriodicTask(this));
	}
	
	/**
	 * Sets the flag before cancelling, so a worker thread that has not yet checked it skips the
	 * JmDNS start.
	 */
	public void stopJmDns()
	{
		jmDnsDisabled = true;
		TimerRegistry.cancelTimer("JMDNS");
	}
}
