package com.tellalin.retailsalesdemo.android.websocket;

import com.websocket.client.WebSocketListener;
import com.tellalin.retailsalesdemo.android.main.Logger;
import com.tellalin.retailsalesdemo.android.main.MainActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

//+***************
//+
//+        WebSocketClientHandler handles events from the
//+        web socket client, translates them into JSON
//+        and passes them to the JS interface
//+
//+***************

public class WebSocketClientHandler implements WebSocketListener
{
	// static reference to the JS bridge
	static protected MainActivityHelper parent = null;

	// our unique web socket ID	 
	private String           uid = null;

	// identified IP address of specific service
	protected String ip = null;

//+**********************************************************************
//+
//+	function:	WebSocketClientHandler
//+
//+ purpose:	stores the socket ID and IP address
//+
//+	variables:	inID - our unique identifier for this socket
//+             prot - protocol to use for connection, if any
//+             inIP - local IP address of connection
//+	return:		none
//+
//+**********************************************************************

	public WebSocketClientHandler(String inID, String prot, String inIP)
	{
	   // prot is only logged here; it is not kept by the handler.
	   Logger.info("GBO-WSHND","* WebSocketClientHandler::WebSocketClientHandler uID: "+inID+" protocol: "+prot+" ip: "+inIP);

		// save our ID, etc
		uid = inID;
		ip	= inIP;
	}

//+**********************************************************************
//+
//+	function:	setParent
//+
//+ purpose:	sets the parent class for communication with JS
//+
//+	variables:	inRef - reference to the JS bridge
//+	return:		none
//+
//+**********************************************************************

	public static void setParent(MainActivityHelper inRef)
	{
	   // One bridge serves every handler instance, so calling this again switches all of them. It
	   // must be set before the first socket event arrives.
	   Logger.info("GBO-WSHND","* WebSocketClientHandler::setParent *");

	   // save references locally
	   parent = inRef;
	}

//+*********************************************************************
//+
//+	function:	onConnect
//+
//+ purpose:	called when the connection opens properly
//+
//+	variables:	none
//+	return:		none
//+
//+*********************************************************************

    @Override
    public void onConnect()
    {
    	Logger.info("GBO-WSHND","* WebSocketClientHandler::onConnect *");
        
    	try
    	{
    	   // params is of the form {uID:"TheUniqueID"}

    	   // create a params object
    	   JSONObject methParam = new JSONObject();
    	   // Every message this class sends carries the ID given at construction, so JS can tell
    	   // which socket an event belongs to.
    	   methParam.put("uID",uid);

    	   // create method object
    	   JSONObject methObj = new JSONObject();
    	   methObj.put("method","socketOpen");
    	   methObj.put("params",methParam);
    	   // In org.json, putting a null value removes the key, so this object goes out with no id
    	   // member at all. Messages built with JSONObject.NULL keep "id": null.
    	   methObj.put("id",(String)null);

    	   // send response to JS
    	   parent.sendToJs(methObj);

    	}
    	catch (JSONException e1)
    	{
		  // On a JSON error nothing reaches JS for this event.
		  e1.printStackTrace();
	    }

    }

//+*********************************************************************
//+
//+	function:	onDisconnect
//+
//+ purpose:	called when the connection is lost
//+
//+	variables:	code   - code on why we disconnected
//+           reason - string on why we disconnected
//+	return:		none
//+
//+*********************************************************************
	
    @Override
    public void onDisconnect(int code, String reason)
    {
    	Logger.info("GBO-WSHND","* WebSocketClientHandler::onDisconnect *");
  	   
    	// The code and reason only go to the log; JS receives just the uID in socketClose.
    	Logger.info("GBO-WSHND", String.format("Disconnected! Code: %d Reason: %s", code, reason));
	    
    	try
    	{
    	   // create a params object
    	   JSONObject methObj   = new JSONObject();
    	   JSONObject methParam = new JSONObject();
    	   Logger.debug("GBO-WSHND", "UID: " + uid);
    	   methParam.put("uID",uid);
    	   methObj.put("method","socketClose");
    	   methObj.put("params",methParam);
    	   methObj.put("id",(String)null);

    	   parent.sendToJs(methObj);
    	}
    	catch (JSONException e)
    	{
		  e.printStackTrace();
	    }
    }

//+*********************************************************************
//+
//+	function:	onError
//+
//+ purpose:	if a communication error occurred
//+
//+	variables:	inEx - exception
//+	return:		none
//+
//+*********************************************************************
	
    @Override
    public void onError(Exception inEx)
    {
    	Logger.info("GBO-WSHND","* WebSocketClientHandler::onError *");
	  	    
        Logger.warn("GBO-WSHND", "Websocket Error! " + inEx.getLocalizedMessage());
        // Errors are passed on as a disconnect with code 0, so JS sees socketClose for this uID.
        // getMessage may be null, which only affects the log line.
        onDisconnect(0, inEx.getMessage());
    }

//+*********************************************************************
//+
//+	function:	onMessage
//+
//+ purpose:	called when we get a byte array response
//+
//+	variables:	data - array of received bytes
//+	return:		none
//+
//+*********************************************************************
	
    @Override
    public void onMessage(byte[] data)
    {
    	// Binary frames are logged and dropped; nothing is forwarded to JS.
    	Logger.info("GBO-WSHND", "* WebSocketClientHandler::onMessage *");
    }

//+*********************************************************************
//+
//+	function:	onMessage
//+
//+ purpose:	called when we get string back
//+
//+	variables:	message - string received
//+	return:		none
//+
//+*********************************************************************
	
    @Override
    public void onMessage(String message)
    {
    	Logger.info("GBO-WSHND", "* WebSocketClientHandler::onMessage *");
    	Logger.info("GBO-WSHND", String.format("Got string message! \n%s", message));
    	
    	try
    	{
    	   // create a params object
    	   JSONObject methObj   = new JSONObject();
    	   JSONObject methParam = new JSONObject();
    	   methParam.put("uID",uid);
    	   // The text payload goes under the key xml whatever its format, so JS reads it from
    	   // params.xml.
    	   methParam.put("xml",message);
    	   methObj.put("method","socketReceive");
    	   methObj.put("params",methParam);
    	   methObj.put("id",(String)null);

    	   parent.sendToJs(methObj);
    	}
    	catch (JSONException e)
    	{
		  e.printStackTrace();
	    }
    }

} // WebSocketClientHandler
