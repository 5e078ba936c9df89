/*
 * Bridges JavaScript in a WebView to native code: the page calls appSend with a JSON request
 * naming a method, and answers go back as JSON objects queued for the page, which pulls them
 * through runQueue after signalToWebView posts a task to the UI thread. appSend dispatches each
 * request to key-value storage in StateMachine, WebSocket handling in the shared static sockets
 * map, GUI download, install and reload, URL and PDF opening, OAuth and app launching, or the
 * NativeMessageQueue for Wi-Fi calls, whose method names processAppComCalls also handles. loadUrl
 * is the single outlet for replies and gates them on a forced flag, StateMachine.running and
 * whether the page has asked for the device list. htmlReady marks the page running and starts
 * hiding progress, while installNewGui and reloadWebview clear that state, so replies that are not
 * forced are dropped until the new page reports ready.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.tellalin.retailsalesdemo.android.websocket.WebSocketClientHandler;
import com.websocket.client.WebSocketConnection;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the Java code to the javascript running in the web view.
 */
public class JavaScriptInterface {
    /**
     * Holds replies until the page drains them through runQueue; close sets it to null, after
     * which loadUrl drops messages and runQueue reports no messages.
     */
    private WebViewMessageQueue messageQueue;
    /**
     * Set when the page calls getDeviceList and cleared by installNewGui and reloadWebview. While
     * false, socketCreate is ignored, "devices" messages are dropped, and every non-null message
     * passing through loadUrl closes all open sockets.
     */
    private boolean deviceListRequested = false;
    public static final String TAG = "GBO-JSNTF";
    public static final String TAGW = "GBO-LOGWEB";
    boolean networkAvailable = false;
    /**
     * Serves both as the JavaScript method name of the download-complete notice and as the marker
     * value compared with the stored application_update_completed entry.
     */
    private final String downloadCompleteMethod = "guiDownloadComplete";
    /**
     * Static map from a page-chosen uID to its WebSocketConnection, shared by every instance;
     * closeSockets, the socket branches of appSend and socketDisconnected lock on the map itself
     * before touching it.
     */
    protected static HashMap sockets = new HashMap();
    /**
     * Set through setWebView; loadUrl only checks it for null, so replies are discarded until a
     * view is attached.
     */
    protected WebView webView;

    protected JavaScriptInterface() {
        Logger.info(TAG, "* CJavaScriptInterface::CJavaScriptInterface *");
        // The queue exists from construction, so replies can be queued as soon as a WebView is
        // set.
        messageQueue = new WebViewMessageQueue();
    }

    final void hideProgress() {
        Logger.info(TAG, "* CJavaScriptInterface::hideProgress *");
        // Posted to the UI thread because this is reached from the HideProgressDelay thread, not
        // the main thread.
        AppFactory.getInstance().getMainActivity().runOnUiThread(new StartServiceTask(this));
    }

    private void processHtmlReady(boolean keepAwake, int callbackId) {
        Logger.info(TAG, "* CJavaScriptInterface::processHtmlReady *");
        // Marking the page running first lets the non-forced install-success message below pass
        // the running gate in loadUrl.
        StateMachine.running = true;
        TouchWorkaround.applyTouchWorkaround();
        if (StateMachine.newGuiInstalled) {
            // Reported once per install: installNewGui sets the flag and it is cleared right after
            // the message is queued.
            sendMessage(100, "gui_install_success", false);
            StateMachine.newGuiInstalled = false;
        }
        // The delay gets its own thread so the 300 ms sleep does not hold up the JavaScript call
        // that reported htmlReady.
        new Thread(new HideProgressDelay(this)).start();
        AppFactory.getInstance().getMainActivity().setScreenAwake(keepAwake);
    }

    private void sendErrorOrMessage(boolean isError, int id, String message, boolean forceIt) {
        Logger.info(TAG, "* CJavaScriptInterface::sendErrorOrMessage *");
        try {
            // Builds {"method":"error" or "message","params":{"id":id,"sid":message},"id":null};
            // the top-level id is an explicit JSON null, unlike replies, which carry the caller's
            // numeric id.
            JSONObject params = new JSONObject();
            params.put("id", id);
            params.put("sid", message);

            JSONObject messageObj = new JSONObject();
            if (isError) {
                messageObj.put("method", "error");
            } else {
                messageObj.put("method", "message");
            }
            messageObj.put("params", params);
            messageObj.put("id", JSONObject.NULL);

            loadUrl(messageObj, forceIt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares case-sensitively, unlike appSend's dispatch; an object without a method key makes
     * get throw and yields false, as do replies built only from result, error and id.
     */
    private boolean isMethod(JSONObject message, String methodName) {
        try {
            String m = (String) message.get("method");
            if (m == null) return false;
            if (m.equals(methodName)) return true;
        } catch (JSONException e) {
            Logger.debug(TAG, "No method name in js obj! It's ok!");
            return false;
        }
        return false;
    }

    public static void closeSockets() throws IOException {
        Logger.info(TAG, "* CJavaScriptInterface::closeSockets *");
        synchronized (sockets) {
            // Removing through the iterator keeps the walk valid, and the map lock keeps the
            // socket branches of appSend and socketDisconnected from changing the map mid-walk.
            Iterator iter = sockets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry mEntry = (Map.Entry) iter.next();
                WebSocketConnection socket = (WebSocketConnection) mEntry.getValue();
                Logger.info(TAG, "Removing " + mEntry.getKey() + " = " + socket);
                socket.disconnect();
                iter.remove();
            }
            sockets.clear();
        }
    }

    public static String getLocalIpAddress(Context context) {
        Logger.info(TAG, "* CJavaScriptInterface::getLocalIpAddress *");
        // the address is taken from the wifi connection
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getIpAddress packs the IPv4 address with its first octet in the lowest byte, hence the
        // shifts below; for example 0x0101A8C0 gives 0xC0, 0xA8, 0x01, 0x01 and formats as
        // 192.168.1.1.
        int ip = wm.getConnectionInfo().getIpAddress();
        String result = null;
        if (ip != 0) {
            result = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            Logger.error(TAG, "Local Ip Address: " + result);
        }
        return result;
    }

    public static void removeFromSocketList(String uID) {
        if (sockets.containsKey(uID)) {
            sockets.remove(uID);
        }
    }

    protected void downloadNewGui(final JSONObject callToAppcomm) throws JSONException {
        Logger.info(TAG, "* CJavaScriptInterface::downloadNewGui *");
        final CGabboMainActivity mainActivity = AppFactory.getInstance().getMainActivity();

        JSONObject params = callToAppcomm.getJSONObject("params");
        UnzipRequest updateInfo = new UnzipRequest();

        // Current time in milliseconds, used as the folder name for a fresh download.
        long now = Calendar.getInstance().getTime().getTime();
        updateInfo.source = (String) params.get("url");

        if (updateInfo.source == null || updateInfo.source.length() <= 0) {
            // do nothing
            return;
        } else if (StateMachine.getData("url_for_application_update") != null && !StateMachine.getData("url_for_application_update").equalsIgnoreCase(updateInfo.source)) {
            // A URL that differs from the stored one starts over: a new time-named folder and a
            // cleared completion marker, so an earlier finished download is not reported for the
            // new URL.
            StateMachine.putData("url_for_application_update", updateInfo.source);
            updateInfo.destination = Long.toString(now);
            StateMachine.putData("application_update_folder", updateInfo.destination);
            StateMachine.putData("application_update_completed", null);
        } else if (StateMachine.getData("url_for_application_update") == null && StateMachine.getData("application_update_folder") == null) {
            // Nothing stored yet: the same setup as a changed URL.
            StateMachine.putData("url_for_application_update", updateInfo.source);
            updateInfo.destination = Long.toString(now);
            StateMachine.putData("application_update_folder", updateInfo.destination);
            StateMachine.putData("application_update_completed", null);
        } else {
            // Reached when the stored URL matches ignoring case, or when no URL is stored but a
            // folder is. If the earlier download finished, the page is told at once with the
            // folder name as the id and nothing is downloaded again.
            if (StateMachine.getData("application_update_completed") != null && StateMachine.getData("application_update_completed").equalsIgnoreCase(this.downloadCompleteMethod)) {
                // Falls back to an empty id when no folder is stored.
                String appFolder = StateMachine.getData("application_update_folder") != null ? StateMachine.getData("application_update_folder") : "";
                try {
                    JSONObject appcall = new JSONObject();
                    appcall.put("id", appFolder);
                    JSONObject message = new JSONObject();
                    message.put("method", downloadCompleteMethod);
                    message.put("params", appcall);
                    message.put("id", JSONObject.NULL);
                    // Not forced, so this notice is delivered only while StateMachine.running is
                    // true.
                    loadUrlNoForce(message);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
            // the same URL again: download into the folder stored for it
            updateInfo.destination = StateMachine.getData("application_update_folder");
        }


        Logger.debug(TAG, "URL to download UI from = " + updateInfo.source);

        // The download and unpack run through FilesUnarchiver, which is handed a DownloadObserver
        // bound to this interface.
        FilesUnarchiver.runWithObserver(updateInfo, mainActivity.getApplicationContext(), new DownloadObserver(this));
    }

    /**
     * Synchronized on this instance, the same lock processAppComCalls takes, so concurrent callers
     * enqueue one at a time.
     */
    synchronized void loadUrl(JSONObject message, boolean forceIt) {
        Logger.info(TAG, "* CJavaScriptInterface::loadUrl " + (message == null ? null : message.toString()));
        Logger.info(TAG, " HTMLREADY:" + StateMachine.running + " / force: " + forceIt + " / GETDEVICELIST: " + deviceListRequested);
        if (message != null) {
            // Until the page asks for the device list, any message passing through here tears down
            // every open socket, so a page that has not reached that step keeps no connections.
            if (this.deviceListRequested == false) {
                try {
                    Logger.info(TAG, "CJavaScriptInterface::loadUrl reloadWebView was called but device list has not been called so close opened socket");
                    closeSockets();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // forced messages always go out; the device list only once it was requested
            boolean send = false;
            if (forceIt) {
                send = true;
            } else if (isMethod(message, "devices")) {
                if (!this.deviceListRequested) {
                    return;
                }
                send = true;
            }
            // Any other non-forced message goes out only while the page is marked running;
            // otherwise it is dropped, not kept for later.
            if (send || StateMachine.running) {
                if (this.webView != null && messageQueue != null) {
                    // Only logged; delivery goes through the queue, and signalToWebView then posts
                    // a task to the UI thread.
                    String func = "javascript:funcObj['appcomm'].appReceive(" + message + ")";
                    Logger.debug(TAG, "-- " + func);
                    messageQueue.enqueue(message);
                    signalToWebView();
                } else {
                    Logger.debug(TAG, "mWebView is null");
                }
            }
        }
    }

    /**
     * Entry point for every JavaScript request, given as JSON text with method, params and usually
     * id. Names match case-insensitively, unknown names are ignored, and any exception, including
     * malformed JSON or a missing key, is caught and logged so nothing is thrown back to the page.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void appSend(String queryAsText) {
        Logger.debug(TAG, "* CJavaScriptInterface::appSend " + (queryAsText == null ? null : queryAsText));
        CGabboMainActivity mainActivity;
        GabboServiceController serviceController;
        try {
            final JSONObject json = new JSONObject(queryAsText);
            final String methodName = (String) json.get("method");

            Logger.debug(TAG, "APPCOMM: methodName = " + methodName);
            if (methodName.equalsIgnoreCase("locale")) {
                // not handled
                return;
            } else if (methodName.equalsIgnoreCase("getData")) {
                final JSONObject params = json.getJSONObject("params");
                final String key = params.getString("name");
                final int id = json.getInt("id");
                // A missing key comes back as an empty string; the reply is forced so it reaches
                // the page even before htmlReady.
                final String data = StateMachine.getData(key);
                final JSONObject result = new JSONObject();
                result.put("result", data == null ? "" : data);
                result.put("error", "");
                result.put("id", id);
                loadUrl(result, true);
                return;
            } else if (methodName.equalsIgnoreCase("setData")) {
                JSONObject params = json.getJSONObject("params");
                final String key = params.getString("name");
                final String value = params.getString("value");
                // Stored without any reply to the page.
                StateMachine.putData(key, value);
                return;
            } else if (methodName.equalsIgnoreCase("socketCreate")) {
                // Socket requests before getDeviceList are dropped silently, in line with loadUrl
                // closing sockets until then.
                if (!this.deviceListRequested) {
                    return;
                }
                if (WebSocketConnection.isCreationBlocked() == false) {
                    final JSONObject params = json.getJSONObject("params");
                    final String uID = params.getString("uID");
                    final String uri = params.getString("ip");
                    synchronized (sockets) {
                        // A known uID reconnects its existing connection instead of creating a
                        // second one.
                        if (sockets.containsKey(uID)) {
                            WebSocketConnection socket = (WebSocketConnection) sockets.get(uID);
                            socket.connect();
                            return;
                        }
                    }
                    // The uID also travels to the server in a "gabbo" header.
                    final List<BasicNameValuePair> extraHeaders = Arrays.asList(
                            new BasicNameValuePair("gabbo", uID)
                    );
                    WebSocketClientHandler handler = AppFactory.createWebSocketHandler(uID, "gabbo", uri);
                    // URI.create throws on a malformed address; the outer catch then logs it and
                    // no socket is stored.
                    WebSocketConnection mWebSocketClient = AppFactory.createWebSocket(URI.create(uri), handler, extraHeaders);
                    synchronized (sockets) {
                        sockets.put(uID, mWebSocketClient);
                        mWebSocketClient.connect();
                    }
                } else {
                    Logger.info(TAG, "Attempt was made to create a WebSocketClient when the creation was blocked");
                }
                return;
            } else if (methodName.equalsIgnoreCase("socketSend")) {
                final JSONObject params = json.getJSONObject("params");
                final String uID = params.getString("uID");
                final String sendV = params.getString("sendStr");
                synchronized (sockets) {
                    // Sends to an unknown uID are ignored.
                    if (sockets.containsKey(uID)) {
                        WebSocketConnection socket = (WebSocketConnection) sockets.get(uID);
                        socket.send(sendV);
                    }
                }
                return;
            } else if (methodName.equalsIgnoreCase("socketClose")) {
                final JSONObject params = json.getJSONObject("params");
                final String uID = params.getString("uID");
                synchronized (sockets) {
                    if (sockets.containsKey(uID)) {
                        WebSocketConnection socket = (WebSocketConnection) sockets.get(uID);
                        // Disconnect and removal happen under one lock, so socketCreate cannot
                        // reuse the uID between them.
                        socket.disconnect();
                        sockets.remove(uID);
                    }
                }
                return;
            } else if (methodName.equalsIgnoreCase("log")) {
                JSONObject parms = json.getJSONObject("params");
                String msg = parms.getString("msg");
                // Page log lines go under TAGW, apart from the bridge's own tag.
                Logger.verbose(TAGW, msg);
                return;
            } else if (methodName.equalsIgnoreCase("downloadNewGui")) {
                downloadNewGui(json);
                return;
            } else if (methodName.equalsIgnoreCase("installNewGui")) {
                installNewGui(json);
                return;
            } else if (methodName.equalsIgnoreCase("reloadWebview")) {
                reloadWebview(json);
                return;
            } else if (methodName.equalsIgnoreCase("getDeviceList")) {
                // From here on sockets may be created and "devices" messages delivered; the list
                // itself is requested from the service controller.
                this.deviceListRequested = true;
                serviceController = AppFactory.getInstance().getServiceController();
                serviceController.requestDeviceList();
            } else if (methodName.equalsIgnoreCase("openUrl")) {
                openUrl(json);
                return;
            } else if (methodName.equalsIgnoreCase("openPdf")) {
                openPdf(json);
                return;
            } else if (methodName.equalsIgnoreCase("getLanStatus")) {
                getLanStatus(json);
                return;
            } else if (methodName.equalsIgnoreCase("htmlReady")) {
                boolean keepAwake = false;
                int callbackId = 0;
                try {
                    // Either read may throw; the finally still calls processHtmlReady with what
                    // was read, defaults false and 0, and the exception then reaches the outer
                    // catch and is logged.
                    keepAwake = json.getJSONObject("params").getBoolean("keepawake");
                    callbackId = json.getInt("id");
                } finally {
                    processHtmlReady(keepAwake, callbackId);
                }
                return;
            } else if (methodName.equalsIgnoreCase("getLegalDocPath")) {
                getLegalDocPath(json);
                return;
            } else if (methodName.equalsIgnoreCase("getNetStats")) {
                NativeMessageQueue nativeMessageQueue = AppFactory.getInstance().getNativeMessageQueue();
                // The Wi-Fi calls are not answered here but queued for native handling;
                // processAppComCalls recognizes the same method names.
                nativeMessageQueue.addMessage(json);
                return;
            } else if (methodName.equalsIgnoreCase("getSSIDList")) {
                NativeMessageQueue nativeMessageQueue = AppFactory.getInstance().getNativeMessageQueue();
                nativeMessageQueue.addMessage(json);
                return;
            } else if (methodName.equalsIgnoreCase("setSSID")) {
                NativeMessageQueue nativeMessageQueue = AppFactory.getInstance().getNativeMessageQueue();
                nativeMessageQueue.addMessage(json);
                return;
            } else if (methodName.equalsIgnoreCase("oauth")) {
                JSONObject params = json.getJSONObject("params");
                mainActivity = AppFactory.getInstance().getMainActivity();
                String service = params.getString("service");
                String serviceURL = params.getString("serviceURL");
                String redirectURL = params.getString("callbackURL");
                boolean additionalHeadersOK = false;
                try {
                    // getJSONObject throws when addHeaders is absent, so additionalHeadersOK stays
                    // false and the previously stored headers are left as they were.
                    JSONObject addHeaders = params.getJSONObject("addHeaders");
                    if(addHeaders != null){
                        // Replaces rather than merges: old headers are dropped before each key's
                        // value is copied as a string.
                        StateMachine.additionalHeaders.clear();
                        Iterator<String> iter = addHeaders.keys();
                        while(iter.hasNext()) {
                            String key = iter.next();
                            StateMachine.additionalHeaders.put(key, addHeaders.get(key).toString());
                        }
                        additionalHeadersOK = true;
                    }
                } catch(Exception e) { /*okay*/ }
                int callbackId = json.getInt("id");
                mainActivity.showOAuthWindow(service, serviceURL, redirectURL, additionalHeadersOK, callbackId);
                return;
            } else if (methodName.equalsIgnoreCase("openApp")) {
                JSONObject params = json.getJSONObject("params");
                mainActivity = AppFactory.getInstance().getMainActivity();
                String androidID = params.getString("app");
                String fallbackURL = params.getString("fallbackURL");
                String uri = "";
                try {
                    // appUri is optional and defaults to an empty string.
                    uri = params.getString("appUri");
                } catch (JSONException e) { /*okay*/ }
                mainActivity.showServiceApplication(androidID, fallbackURL, uri);
                return;
            } else if (methodName.equalsIgnoreCase("exitApp")) {
                MainActivityHelper bridge = AppFactory.getInstance().getBridge();
                bridge.exitApp();
                return;
            } else if(methodName.equalsIgnoreCase("getConstant")) {
                    JSONObject params = json.getJSONObject("params");
                    final String name = params.getString("name");
                    final int id = json.getInt("id");
                    // Looked up in ClientKeys and answered like getData, with an empty string for
                    // an unknown name.
                    final String value = ClientKeys.get(name);
                    final JSONObject result = new JSONObject();
                    result.put("result", value == null ? "" : value);
                    result.put("error", "");
                    result.put("id", id);
                    loadUrl(result, true);
                    return;
            }
        } catch (Exception e) {
            Logger.errorWithException("TAG", "App Comm Error: ", e);
        }
    }

    protected void installNewGui(final JSONObject params) {
        Logger.info(TAG, "* CJavaScriptInterface::installNewGui *");
        try {
            // Both flags are cleared before the new page loads, so non-forced replies and socket
            // traffic stop until it reports htmlReady.
            StateMachine.running = false;
            this.deviceListRequested = false;

            UnzipRequest updateInfo = new UnzipRequest();
            // The argument is the whole call; its params.id names the folder, the same value
            // downloadNewGui sends as id in its completion notice.
            updateInfo.destination = (String) params.getJSONObject("params").get("id");

            AppFactory.getInstance().getBridge().loadUi(updateInfo.destination, "index.html", true);

            // processHtmlReady turns this into a gui_install_success message once the new page is
            // ready.
            StateMachine.newGuiInstalled = true;
        } catch (Exception e) {
            // Restoring both flags treats the current page as still active, so the non-forced
            // error 151 passes the running gate in loadUrl.
            StateMachine.running = true;
            this.deviceListRequested = true;
            sendError(151, "gui_install_fail", false);
            Logger.error(TAG, "gui_install_fail");
        }
    }

    protected void reloadWebview(final JSONObject params) throws JSONException {
        MainActivityHelper bridge;
        Logger.info(TAG, "* CJavaScriptInterface::reloadWebview *");
        // Same reset as installNewGui, but the folder comes from the stored curr_dir and the page
        // name from the call's url.
        StateMachine.running = false;
        this.deviceListRequested = false;

        showProgress();
        bridge = AppFactory.getInstance().getBridge();
        // Replies queued for the old page are discarded and all sockets closed before the new page
        // loads.
        messageQueue.clear();
        try {
            closeSockets();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final String url = (String) params.getJSONObject("params").get("url");
        bridge.loadUi(StateMachine.getData("curr_dir"), url, false);
    }

    public void close() {
        if (messageQueue != null) {
            // Stops the queue's timer before dropping the reference; nothing here recreates the
            // queue.
            messageQueue.stopTimer();
        }
        messageQueue = null;
    }

    protected void openUrl(final JSONObject params) throws JSONException {
        Logger.info(TAG, "* CJavaScriptInterface::openUrl *");
        String url = (String) params.getJSONObject("params").get("url");
        // CATEGORY_BROWSABLE limits the match to activities that accept browser links.
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        AppFactory.getInstance().getMainActivity().startActivity(i);
    }

    protected void openPdf(final JSONObject params) throws JSONException {
        Logger.info(TAG, "* CJavaScriptInterface::openPdf *");
        String url = (String) params.getJSONObject("params").get("url");
        // The url is taken relative to the external cache directory; for example "docs/a.pdf"
        // becomes the cache path plus /docs/a.pdf.
        final String cacheDir = String.valueOf(AppFactory.getInstance().getMainActivity().getExternalCacheDir());
        final String removeSlash = cacheDir + "/" + url;
        final File file = new File(removeSlash);
        String error = null;
        // Errors are decided in order: no viewer, then a missing file or one outside the cache,
        // then a failed launch.
        if (AppFactory.getInstance().getBridge().hasPdfViewer()) {
            // The containment check rejects names such as "../x.pdf" that resolve outside the
            // cache directory, reporting them as fileNotFound.
            if (file.exists() && isInsideFolder(new File(cacheDir), file)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                Intent openFile = Intent.createChooser(intent, "Open File");
                try {
                    AppFactory.getInstance().getMainActivity().startActivity(openFile);
                } catch (Exception e) {
                    Logger.error(TAG, "Error Copying PDF" + e);
                    error = "unknown";
                }
            } else {
                error = "fileNotFound";
            }
        } else {
            error = "viewerNotFound";
        }

        // Each outcome above ends in one forced reply with result "success" or "failure" and a
        // null or named error; success means only that the chooser was started.
        final int id = params.getInt("id");
        final JSONObject result = new JSONObject();
        result.put("result", (error == null ? "success" : "failure"));
        result.put("error", (error == null ? JSONObject.NULL : error));
        result.put("id", id);
        loadUrl(result, true);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling such as /cache2/a.pdf does not pass as inside /cache; a path error counts as
     * outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected void getLanStatus(final JSONObject callToAppcomm) throws JSONException {
        Logger.info(TAG, "* CJavaScriptInterface::getLanStatus *");
        // Answers with a bare boolean result and a null error.
        boolean status = AppFactory.getInstance().getWifiStateChange().isLanConnected();
        JSONObject result = new JSONObject();
        result.put("result", status);
        result.put("error", JSONObject.NULL);
        result.put("id", callToAppcomm.getInt("id"));
        loadUrl(result, true);
    }

    protected void getLegalDocPath(final JSONObject callToAppcomm) throws JSONException {
        Logger.info(TAG, "* CJavaScriptInterface::getLegalDocPath *");
        JSONObject params = callToAppcomm.getJSONObject("params");

        String filename;
        String type = params.getString("type");
        String lang = params.getString("lang");

        // "lcns" maps to one shared license file; any other type is joined with the language, so
        // type "tos" and lang "en" give ../app_legal/tos_en.txt. The path is only built, never
        // checked for existence.
        if (type.equals("lcns")) {
            filename = "platform_license.txt";
        } else {
            filename = type + "_" + lang + ".txt";
        }

        final JSONObject result = new JSONObject();
        result.put("result", "../app_legal/" + filename);
        result.put("error", JSONObject.NULL);
        result.put("id", callToAppcomm.getInt("id"));
        loadUrl(result, true);
    }

    void loadUrlNoForce(JSONObject message) {
        loadUrl(message, false);
    }

    /**
     * Handles the network calls passed back from the app side.
     *
     * @param messageJSON the call with its method, params and id
     */
    public synchronized void processAppComCalls(JSONObject messageJSON) {
        // Synchronized on this instance, the lock loadUrl also takes.
        try {
            final String methodName = (String) messageJSON.get("method");
            Logger.debug(TAG, "APPCOMM: processAppComCalls = " + methodName);
            WifiStateChange wifiStateChange;
            // getNetStats and getSSIDList lead to the same call with the request id; other method
            // names are ignored.
            if (methodName.equalsIgnoreCase("getNetStats") || methodName.equalsIgnoreCase("getSSIDList")) {
                final int id = messageJSON.getInt("id");
                wifiStateChange = AppFactory.getInstance().getWifiStateChange();
                wifiStateChange.getNetStats(id);
            } else if (methodName.equalsIgnoreCase("setSSID")) {
                // setSSID needs params.SSID; a missing key lands in the catch and is only logged.
                final String ssid = messageJSON.getJSONObject("params").getString("SSID");
                final int id = messageJSON.getInt("id");
                wifiStateChange = AppFactory.getInstance().getWifiStateChange();
                wifiStateChange.setSsid(ssid, id);
            }
        } catch (Exception e) {
            Logger.errorWithException("TAG", "App Comm processAppComCalls Error: ", e);
        }
    }

    @JavascriptInterface
    public String runQueue() throws JSONException {
        Logger.debug(TAG, "* CJavaScriptInterface::runQueue *");
        // Called by the page to pull queued replies; drainMessages supplies the batch, or null
        // when there is nothing.
        JSONObject jsonObj = messageQueue == null ? null : messageQueue.drainMessages();
        if (jsonObj != null) {
            Logger.debug(TAG, "Msg from runQueue : " + jsonObj.toString());
        } else {
            // With nothing to deliver, or after close, the page receives {"messages":null}.
            jsonObj = new JSONObject();
            jsonObj.put("messages", JSONObject.NULL);
        }
        return jsonObj.toString();
    }

    public void sendError(int id, String message, boolean forceIt) {
        Logger.info(TAG, "* CJavaScriptInterface::sendError *");
        sendErrorOrMessage(true, id, message, forceIt);
    }

    /**
     * Both wrappers pass forceIt through, so a non-forced call is subject to the running gate in
     * loadUrl.
     */
    public void sendMessage(int id, String message, boolean forceIt) {
        Logger.info(TAG, "* CJavaScriptInterface::sendMessage *");
        sendErrorOrMessage(false, id, message, forceIt);
    }

    public void setWebView(WebView webView) {
        Logger.info(TAG, "* CJavaScriptInterface::setWebView *");
        this.webView = webView;
    }

    public void showProgress() {
        Logger.info(TAG, "* CJavaScriptInterface::showProgress *");
        // Posted to the UI thread because callers such as reloadWebview run on the JavaScript
        // bridge thread.
        AppFactory.getInstance().getMainActivity().runOnUiThread(new StopServiceTask(this));
    }

    public void signalToWebView() {
        // Called after every enqueue in loadUrl; the posted task runs on the UI thread.
        AppFactory.getInstance().getMainActivity().runOnUiThread(new NetworkAvailabilityTask(this));
    }

    public void socketDisconnected(String uID) {
        // Drops the uID without disconnecting, then tells the page with a non-forced socketClose
        // message, delivered only while the page is running.
        synchronized (sockets) {
            sockets.remove(uID);
        }
        try {
            final JSONObject params = new JSONObject();
            Logger.debug(TAG, "UID: " + uID);
            params.put("uID", uID);
            final JSONObject messageObj = new JSONObject();
            messageObj.put("method", "socketClose");
            messageObj.put("params", params);
            // Putting a Java null makes org.json omit the id key entirely, whereas
            // sendErrorOrMessage sends an explicit JSON null.
            messageObj.put("id", (String) null);
            loadUrl(messageObj, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unblocks the web view.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void unblock() {
        AppFactory.getInstance().getWebFragment().setBlockerVisibility(false);
    }
}
