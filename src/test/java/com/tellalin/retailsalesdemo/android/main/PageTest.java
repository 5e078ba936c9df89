/*
 * Robolectric tests that launch the app through AppHost and drive it the way the web page does.
 * Each test sends JSON messages with method, params and id, then checks the replies and
 * notifications the page receives, the activity's window and views, shared preferences, the log
 * file, or static state such as StateMachine.running and JavaScriptInterface.sockets. Replies are
 * matched by id and notifications by method, using the AppHost.id and AppHost.method predicates.
 * Most checks need htmlReady to be sent first, because key presses and lifecycle events only reach
 * the page once the app is running. Before asserting that something did not happen, runFor lets
 * queued work drain; waitFor and await poll until something did.
 */
package com.tellalin.retailsalesdemo.android.main;

import static com.tellalin.retailsalesdemo.android.main.AppHost.id;
import static com.tellalin.retailsalesdemo.android.main.AppHost.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.tellalin.retailsalesdemo.android.services.SoundTouchService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import standin.Speakers;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Sending htmlReady with keepawake true sets StateMachine.running, as the first test asserts.
     * Most page-bound events need this to have happened first.
     */
    private static final String READY = "{\"method\":\"htmlReady\",\"params\":{\"keepawake\":true},\"id\":2}";

    /**
     * The bitwise AND isolates FLAG_KEEP_SCREEN_ON from the other flags in the activity window's
     * layout attributes, so the result is true only while that one flag is set.
     */
    private static boolean keepsScreenOn(AppHost host) {
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Builds an event with down time and event time 0 and the given repeat count, then asserts the
     * activity consumed it. A key the activity does not consume, such as KEYCODE_A below, must be
     * dispatched without this helper.
     */
    private static void key(AppHost host, int action, int code, int repeat) {
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat)));
    }

    /**
     * Builds the buttonPress notification the page is expected to get, with a JSON null id. Its
     * toString form is compared with the received list in the key test.
     */
    private static JSONObject button(String button, String event) throws Exception {
        return new JSONObject().put("method", "buttonPress")
                .put("params", new JSONObject().put("button", button).put("event", event)).put("id", JSONObject.NULL);
    }

    @Test
    public void htmlReadyStartsRunningHidesTheDialogAndKeepsTheScreenAwake() throws Exception {
        AppHost host = new AppHost().launch();
        assertTrue(LoadingDialog.instance.isShowing());
        // A volume key pressed before htmlReady is swallowed: after 300 ms no buttonPress has
        // reached the page.
        key(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0);
        host.runFor(300);
        assertFalse("not running yet", host.anyReceived(method("buttonPress")));

        // After htmlReady the loading dialog goes away, the web view is visible, the screen is
        // kept on, and the same key press now reaches the page.
        host.send(READY);
        assertTrue(StateMachine.running);
        host.waitFor(() -> !LoadingDialog.instance.isShowing());
        assertEquals(View.VISIBLE, host.webView().getVisibility());
        assertTrue(keepsScreenOn(host));
        key(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0);
        host.await(method("buttonPress"));

        // A second htmlReady with keepawake false clears the flag again. The check polls with
        // waitFor rather than asserting at once.
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":false},\"id\":3}");
        host.waitFor(() -> !keepsScreenOn(host));
    }

    /**
     * setData writes the value into the GABBO_PREF shared preferences under the given name, and
     * getData reads it back from there.
     */
    @Test
    public void setDataStoresAndGetDataAnswersOrEmpty() throws Exception {
        AppHost host = new AppHost().launch();
        host.send("{\"method\":\"setData\",\"params\":{\"name\":\"k\",\"value\":\"v\"}}");
        assertEquals("v", host.app.getSharedPreferences("GABBO_PREF", Context.MODE_PRIVATE).getString("k", null));
        host.send("{\"method\":\"getData\",\"params\":{\"name\":\"k\"},\"id\":3}");
        // The full reply carries the value as result, an empty string as error, and the request's
        // id 3.
        assertEquals("{\"result\":\"v\",\"error\":\"\",\"id\":3}", host.await(id(3)).toString());
        // A name that was never set answers with an empty string as result, not a missing field.
        host.send("{\"method\":\"getData\",\"params\":{\"name\":\"none\"},\"id\":4}");
        assertEquals("", host.await(id(4)).getString("result"));
    }

    /**
     * A known name answers with ClientKeys.get for that name, and an unknown name answers with an
     * empty string.
     */
    @Test
    public void getConstantAnswersTheClientKeyOrEmpty() throws Exception {
        AppHost host = new AppHost().launch();
        host.send("{\"method\":\"getConstant\",\"params\":{\"name\":\"kilo\"},\"id\":7}");
        assertEquals(ClientKeys.get("kilo"), host.await(id(7)).getString("result"));
        host.send("{\"method\":\"getConstant\",\"params\":{\"name\":\"lima\"},\"id\":8}");
        assertEquals("", host.await(id(8)).getString("result"));
    }

    @Test
    public void logGoesToLogcatAndToTheLogFileWhileItIsOpen() throws Exception {
        AppHost host = new AppHost().launch();
        // Logger.LOG_FILE sits in the app's files directory. Lines in it take the form "V/<tag> :
        // <msg>".
        File file = new File(host.app.getFilesDir(), Logger.LOG_FILE);
        host.send("{\"method\":\"log\",\"params\":{\"msg\":\"hello\"}}");
        // The message reaches logcat under JavaScriptInterface.TAGW and is polled for there before
        // the file is read.
        host.waitFor(() -> ShadowLog.getLogsForTag(JavaScriptInterface.TAGW).stream().anyMatch(l -> l.msg.equals("hello")));
        assertTrue(Files.readString(file.toPath()).contains("V/GBO-LOGWEB : hello"));

        // exitApp closes the log file. Later Logger calls still reach logcat but are no longer
        // written to the file.
        host.send("{\"method\":\"exitApp\"}");
        host.waitFor(() -> host.activity.isFinishing());
        Logger.verbose("GBO-LOGWEB", "after exit");
        // Gives any pending write time to land, so that the absence check that follows means
        // something.
        host.runFor(200);
        assertFalse(Files.readString(file.toPath()).contains("after exit"));
        assertTrue(ShadowLog.getLogsForTag("GBO-LOGWEB").stream().anyMatch(l -> l.msg.equals("after exit")));
    }

    /**
     * Exactly one list is asserted, so it checks both which key events are sent and their order:
     * of three volume-up downs with repeat counts 0, 1 and 2, only two buttonDown entries are
     * expected. Volume-down sends buttonUp, back sends only its up, and KEYCODE_A sends nothing.
     */
    @Test
    public void volumeKeysAreSentAndConsumedBackGoesToThePageOthersAreNot() throws Exception {
        AppHost host = new AppHost().launch();
        host.send(READY);
        key(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        key(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1);
        key(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 2);
        key(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        WebView webView = host.webView();
        // View offers no getter for its OnKeyListener, so the listener is read by reflection from
        // the private mListenerInfo.mOnKeyListener.
        View.OnKeyListener onKey = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // Back down is not consumed by the listener; back up is consumed and sent as
        // back/buttonUp.
        assertFalse(onKey.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(onKey.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Dispatched without the key helper because this key is not expected to be consumed; it
        // must add nothing to the list.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        host.runFor(300);
        assertEquals("[" + button("volumeUp", "buttonDown") + ", " + button("volumeUp", "buttonDown") + ", "
                + button("volumeDown", "buttonUp") + ", " + button("back", "buttonUp") + "]",
                host.received.stream().filter(method("buttonPress")).toList().toString());
    }

    @Test
    public void aShrunkenVisibleFrameTellsThePageTheKeyboardShowsAndOnceThatItHides() throws Exception {
        AppHost host = new AppHost().launch();
        host.send(READY);
        // A one-element array lets the anonymous view read a height that the test changes between
        // layout passes.
        int[] visibleHeight = {1920};
        View root = new View(host.activity) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect frame) {
                frame.set(0, 0, 1080, visibleHeight[0]);
            }
        };
        // The root is laid out at 1080 by 1920, so each visible height below is compared against a
        // full height of 1920.
        root.layout(0, 0, 1080, 1920);
        KeyboardVisibilityListener listener = new KeyboardVisibilityListener(host.activity, root, AppFactory.getInstance().getBridge());

        // The passes report heights of 1920, 1000, 1800 and 1800. Full height sends nothing; the
        // shrink to 1000 sends true; 1800 sends false; the repeated 1800 sends nothing, giving
        // [true, false].
        listener.onGlobalLayout();
        visibleHeight[0] = 1000;
        listener.onGlobalLayout();
        visibleHeight[0] = 1800;
        listener.onGlobalLayout();
        listener.onGlobalLayout();
        host.runFor(300);
        assertEquals("[true, false]", host.received.stream().filter(method("keyboardEvent"))
                .map(m -> m.opt("params")).toList().toString());
    }

    /**
     * Before htmlReady, pause and resume send nothing. Once the app is running, pause sends
     * appSleep, resume sends appWake, and the loading dialog ends up hidden.
     */
    @Test
    public void pauseWhileRunningSendsAppSleepAndResumeAppWake() throws Exception {
        AppHost host = new AppHost().launch();
        host.controller.pause();
        host.controller.resume();
        host.runFor(300);
        assertFalse("not running", host.anyReceived(method("appSleep")) || host.anyReceived(method("appWake")));

        host.send(READY);
        host.controller.pause();
        host.await(method("appSleep"));
        host.controller.resume();
        host.await(method("appWake"));
        host.waitFor(() -> !LoadingDialog.instance.isShowing());
    }

    /**
     * The sw600dp qualifier makes Robolectric report a smallest width of 600dp. The app then
     * leaves the orientation unspecified and adds tablet=1 to the page URL.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletRotationShowsTheBlockerUntilThePageUnblocks() throws Exception {
        AppHost host = new AppHost().launch();
        View blocker = AppFactory.getInstance().getWebFragment().rotateBlocker;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
        assertTrue(host.loadedUrl().contains("&tablet=1&"));
        Configuration landscape = new Configuration(host.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A turn to landscape shows the rotate blocker until the page calls unblock.
        host.controller.configurationChange(landscape);
        assertEquals(View.VISIBLE, blocker.getVisibility());

        host.bridge().unblock();
        // The main looper's clock is advanced by two seconds so that the hiding, which is not done
        // at once, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, blocker.getVisibility());

        // After recreate, the blocker is looked up again through AppFactory, so the check applies
        // to the fragment the recreated activity holds.
        host.controller.recreate();
        host.controller.configurationChange(landscape);
        assertEquals(View.VISIBLE, AppFactory.getInstance().getWebFragment().rotateBlocker.getVisibility());
    }

    /**
     * The turns go portrait, landscape, portrait, landscape, each inside a pause and resume. A
     * portrait turn needs nothing. A landscape turn must yield a different WebView object whose
     * loaded URL contains /index.html?, so the page is loaded twice in all.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletEachTurnFromPortraitToLandscapeWhileAwayLoadsTheIndexPageAgain() throws Exception {
        AppHost host = new AppHost().launch();
        for (int orientation : new int[] {Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE,
                Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE}) {
            WebView before = host.webView();
            Configuration turned = new Configuration(host.activity.getResources().getConfiguration());
            turned.orientation = orientation;
            host.controller.pause();
            host.controller.configurationChange(turned);
            host.controller.resume();
            host.waitFor(() -> orientation == Configuration.ORIENTATION_PORTRAIT
                    || host.webView() != before && host.loadedUrl() != null && host.loadedUrl().contains("/index.html?"));
        }
    }

    /**
     * Without a qualifier, Robolectric's default configuration is phone sized, so the app requests
     * SENSOR_PORTRAIT.
     */
    @Test
    public void onAPhoneTheOrientationIsLockedToPortrait() throws Exception {
        AppHost host = new AppHost().launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, host.activity.getRequestedOrientation());
    }

    /**
     * One speaker is served on the loopback address. finally closes it even when an assertion
     * fails, so its sockets do not outlive the test.
     */
    @Test
    public void exitAppTearsEverythingDown() throws Exception {
        Speakers speakers = new Speakers(InetAddress.getByName("127.0.0.1"));
        try {
            speakers.add("A0B1C2D3E4F5");
            AppHost host = new AppHost();
            AppFactory.reset(); // before anything asked for the JS interface
            host.launch();
            // Before exit the app must be running, hold an open socket, and have SSDP started, so
            // that each teardown check below has something to undo.
            host.send(READY);
            host.send("{\"method\":\"getDeviceList\",\"id\":1}");
            host.send("{\"method\":\"socketCreate\",\"params\":{\"uID\":\"A0B1C2D3E4F5\",\"ip\":\"" + speakers.uri("A0B1C2D3E4F5") + "\"}}");
            host.await(method("socketOpen"));
            host.waitFor(StateMachine::isSsdpStarted);
            // The web view and the service controller are taken before exitApp, since afterwards
            // AppFactory no longer holds the main activity.
            WebView webView = host.webView();
            GabboServiceController controller = AppFactory.getInstance().getServiceController();

            host.send("{\"method\":\"exitApp\"}");
            host.waitFor(() -> host.activity.isFinishing());
            // After exit, new WebSocket clients are blocked, the socket map is empty, SSDP is
            // stopped, the controller is unbound, SoundTouchService is stopped, and the web view
            // is destroyed.
            assertTrue("creation blocked", com.websocket.client.WebSocketConnection.isCreationBlocked());
            assertTrue(JavaScriptInterface.sockets.isEmpty());
            assertFalse(StateMachine.isSsdpStarted());
            assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(controller));
            assertEquals(new ComponentName(host.app, SoundTouchService.class), shadowOf(host.app).getNextStoppedService().getComponent());
            host.waitFor(() -> shadowOf(webView).wasDestroyCalled());
            assertNull(AppFactory.getInstance().getMainActivity());
        } finally {
            speakers.close();
        }
    }

    @Test
    public void runQueueDrainsTheQueueAndTheWebViewIsSignalled() throws Exception {
        AppHost host = new AppHost().launch();
        host.send(READY);
        host.runFor(300);
        // With nothing queued, runQueue answers with messages set to JSON null, not an empty
        // array.
        assertEquals("{\"messages\":null}", host.bridge().runQueue());

        // Messages queued by loadUrl with either flag value are returned by one drain in the order
        // they were queued. The drain empties the queue, so the next call is null again.
        host.bridge().loadUrl(new JSONObject().put("id", 7), true);
        host.bridge().loadUrl(new JSONObject().put("id", 8), false);
        JSONObject queue = new JSONObject(host.bridge().runQueue());
        assertEquals("[{\"id\":7},{\"id\":8}]", queue.getJSONArray("messages").toString());
        assertEquals("{\"messages\":null}", host.bridge().runQueue());

        boolean before = host.bridge().networkAvailable;
        // Running one NetworkAvailabilityTask directly must flip the bridge's networkAvailable
        // flag, whichever value it started from.
        new NetworkAvailabilityTask(host.bridge()).run();
        assertEquals(!before, host.bridge().networkAvailable);
    }
}
