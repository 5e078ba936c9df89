/*
 * Keeps one process-wide instance that init creates from the application context, and getInstance
 * returns null until init has run. Each helper getter builds its object on first use and returns
 * that same object afterwards, so every caller shares one bridge, JS interface, message queue and
 * so on. The activity and fragment are not built here; callers must pass them in through the
 * setters. reset drops every held object except the context and closes the JS interface, so the
 * next getter call builds a fresh one. Static factories also build web socket connections and
 * their handlers.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.Context;

import com.tellalin.retailsalesdemo.android.ssdp.Network;
import com.tellalin.retailsalesdemo.android.ssdp.WifiHelper;
import com.tellalin.retailsalesdemo.android.websocket.WebSocketClientHandler;
import com.websocket.client.WebSocketConnection;
import com.websocket.client.WebSocketListener;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Singleton used to pass class instances back and forth 
 */
public class AppFactory
{
	/**
	 * Null until init; every instance method is reached through this field.
	 */
	private static AppFactory instance = null;
	// Context
	private Context context;
	// Main UI classes
	private CGabboMainActivity mainActivity;
	private MainFragment webFragment;

	private MainActivityHelper bridge; // JS-native bridge

	//+ Services Classes
	private GabboServiceController serviceController;
	private WifiHelper wifiHelper;
	private Network network;

	//+ JS Classes
	private JavaScriptInterface jsInterface;

	// Helpers
	private WifiStateChange wifiStateChange;
	private NativeMessageQueue nativeMessageQueue;

	private AppFactory(final Context context)
	{
		this.context = context;
	}

	/**
	 * Returns null and creates nothing when creation is blocked, so callers must handle null.
	 */
	public static WebSocketConnection createWebSocket(URI uri, WebSocketListener handler, List extraHeaders)
	{
		if (WebSocketConnection.isCreationBlocked())
			return null;

		return new WebSocketConnection(uri, handler, extraHeaders);

	}

	public static WebSocketClientHandler createWebSocketHandler(
		String uID, String prot, String inIP)
	{
		return new WebSocketClientHandler(uID, prot, inIP);
	}

	public static AppFactory getInstance()
	{
		return instance;
	}

	/**
	 * Only the first call creates the instance; later calls ignore their context argument and
	 * return the existing instance.
	 */
	public static AppFactory init(Context context)
	{
		if (instance == null)
		{
			instance = new AppFactory(context);
		}
		return instance;
	}

	/**
	 * Fails if init never ran; the checked Exception is passed to rethrow, so callers get
	 * java.lang.Exception even though reset declares no throws clause.
	 */
	public static void reset()
	{
		try
		{
			if (instance == null)
			{
				throw (new Exception("Factory is null!"));
			}

			instance.mainActivity = null;
			instance.webFragment = null;
			instance.bridge = null;
			instance.serviceController = null;
			instance.wifiHelper = null;
			instance.network = null;
			// The JS interface is closed before its reference is dropped, because nothing else
			// holds a reference to close it later.
			if (instance.jsInterface != null)
				instance.jsInterface.close();
			instance.jsInterface = null;
			instance.wifiStateChange = null;
			instance.nativeMessageQueue = null;

		}
		catch (Exception e)
		{
			// pass the exception on without declaring it
			throw AppFactory.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Unlike the lazy getters, getMainActivity and getWebFragment return null until these setters
	 * run, and again after reset.
	 */
	public void setMainActivity(final CGabboMainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	public void setWebFragment(final MainFragment fragment)
	{
		this.webFragment = fragment;
	}

	public Context getContext()
	{
		return context;
	}

	public CGabboMainActivity getMainActivity()
	{
		return mainActivity;
	}

	public MainFragment getWebFragment()
	{
		return webFragment;
	}

	public MainActivityHelper getBridge()
	{
		if (bridge == null)
		{
			bridge = new MainActivityHelper();
		}
		return bridge;
	}

	public WifiStateChange getWifiStateChange()
	{
		if (wifiStateChange == null)
		{
			wifiStateChange = new WifiStateChange();
		}
		return wifiStateChange;
	}

	public GabboServiceController getServiceController()
	{
		if (serviceController == null)
		{
			serviceController = new GabboServiceController();
		}
		return serviceController;
	}

	public WifiHelper getWifiHelper()
	{
		if (wifiHelper == null)
		{
			wifiHelper = new WifiHelper();
		}
		return wifiHelper;
	}

	/**
	 * If the Network constructor throws, the field stays null, so the next call tries to build it
	 * again.
	 */
	public Network getNetwork() throws IOException
	{
		if (network == null)
		{
			network = new Network();
		}
		return network;
	}

	public JavaScriptInterface getJsInterface()
	{
		if (jsInterface == null)
		{
			jsInterface = new JavaScriptInterface();
		}
		return jsInterface;
	}

	public NativeMessageQueue getNativeMessageQueue()
	{
		if (nativeMessageQueue == null)
		{
			nativeMessageQueue = new NativeMessageQueue();
		}
		return nativeMessageQueue;
	}

	/**
	 * The cast to T is erased, so the original checked exception is thrown unchanged. The
	 * RuntimeException return type lets callers write throw rethrow(e), which tells the compiler
	 * the path ends there.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

} // AppFactory
