/*
 * Tests page calls that hand work to other activities: the OAuth window, launching other apps, and
 * opening URLs. Each test starts from an app whose page has sent htmlReady. For OAuth, the test
 * takes the started-for-result intent, pauses the main activity and builds the window activity
 * from that intent, as the system would. The answer reaches the page under id 11. The openApp and
 * openUrl tests inspect the activities recorded as started.
 */
package com.tellalin.retailsalesdemo.android.main;

import static com.tellalin.retailsalesdemo.android.main.AppHost.id;
import static com.tellalin.retailsalesdemo.android.main.AppHost.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellalin.retailsalesdemo.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OutsideTest {

    private AppHost host;
    /**
     * Set by oauth so a test can drive the window's lifecycle, such as the stop and start below.
     */
    private ActivityController<CGabboOAuthWindowActivity> window;

    @Before
    public void launch() throws Exception {
        host = ready();
    }

    private static AppHost ready() throws Exception {
        AppHost host = new AppHost().launch();
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":false},\"id\":1}");
        return host;
    }

    /**
     * The first child of the content view is dimmed while the OAuth window is open (0.8) and
     * restored to 1.0 after it closes.
     */
    private float contentAlpha() {
        return ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0).getAlpha();
    }

    /** Asks for the OAuth window and plays the system's start of the activity it asked for. */
    private CGabboOAuthWindowActivity oauth(String serviceUrl, String callbackUrl, String headers) {
        // headers is either "" or a JSON fragment beginning with a comma, pasted after callbackURL
        // inside params.
        host.send("{\"method\":\"oauth\",\"params\":{\"service\":\"svc\",\"serviceURL\":\"" + serviceUrl
                + "\",\"callbackURL\":\"" + callbackUrl + "\"" + headers + "},\"id\":11}");
        // Robolectric records startActivityForResult without launching anything, so the test
        // checks the component and starts the window itself.
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(CGabboOAuthWindowActivity.class.getName(), intent.getComponent().getClassName());
        // The main activity is paused first, as the system would pause it when the window comes to
        // the front.
        host.controller.pause();
        window = Robolectric.buildActivity(CGabboOAuthWindowActivity.class, intent).setup();
        return window.get();
    }

    @Test
    public void oauthOpensTheWindowWithHeadersAndAnswersWithTheCallbackUrl() throws Exception {
        CGabboOAuthWindowActivity window = oauth("https://auth.example/login?redirect_uri=https://cb.example/done&x=1",
                "https://cb.example/done", ",\"addHeaders\":{\"X-A\":\"1\"}");
        assertEquals(0.8f, contentAlpha(), 0.001f);
        // Unlike other pauses, this one must not send appSleep to the page.
        assertFalse("the window does not put the page to sleep", host.anyReceived(method("appSleep")));
        WebView webView = window.findViewById(R.id.web_freagment);
        assertEquals("https://auth.example/login?redirect_uri=https://cb.example/done&x=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-A"));

        // The intercepted URL is http while the callback is https, and it still counts as the
        // callback. Its full URL, query included, is what the page receives.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://cb.example/done?code=42");
        JSONObject answer = host.await(id(11));
        assertEquals("http://cb.example/done?code=42", answer.getJSONObject("result").getString("callbackURL"));
        assertTrue(answer.isNull("error"));
        assertTrue(window.isFinishing());
        // The window's WebView is cleared to about:blank and the main content is no longer dimmed.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1.0f, contentAlpha(), 0.001f);
    }

    @Test
    public void oauthCloseButtonAndAMissingCallbackAnswerNull() throws Exception {
        CGabboOAuthWindowActivity window = oauth("https://auth.example/login", "https://cb.example/done", "");
        WebView webView = window.findViewById(R.id.web_freagment);
        // Without addHeaders, the URL is loaded with no extra headers at all.
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
        // Closing by hand answers the same id with a null callbackURL instead of leaving the page
        // waiting.
        window.findViewById(R.id.imageButton_close_oauth).performClick();
        assertTrue(host.await(id(11)).getJSONObject("result").isNull("callbackURL"));
        assertTrue(window.isFinishing());

        // With an empty callback and no redirect_uri in the service URL, there is nothing to
        // match, so a null answer comes at once.
        oauth("https://auth.example/login", "", "");
        assertTrue("neither callback nor redirect_uri", host.await(id(11)).getJSONObject("result").isNull("callbackURL"));

        // A window started without any URL finishes during setup.
        Intent noUrl = new Intent(host.app, CGabboOAuthWindowActivity.class);
        assertTrue(Robolectric.buildActivity(CGabboOAuthWindowActivity.class, noUrl).setup().get().isFinishing());
    }

    @Test
    public void oauthTakesTheCallbackFromRedirectUriWhenNoneIsGiven() throws Exception {
        // The redirect_uri is percent-encoded here, and the window decodes it into callbackUrl
        // because no callbackURL is given.
        CGabboOAuthWindowActivity window = oauth("https://auth.example/login?redirect_uri=https%3A%2F%2Fcb.example%2Fdone&x=1", "", "");
        assertEquals("https://cb.example/done", window.callbackUrl);
        WebView webView = window.findViewById(R.id.web_freagment);
        // A URL that is not the callback is left to load and does not close the window.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/");
        assertFalse(window.isFinishing());
        // Stopping and restarting the window must not reload the service URL over the page the
        // user had reached.
        this.window.stop().start();
        assertEquals("a return keeps the page", "https://other.example/", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://cb.example/done?code=7");
        assertEquals("https://cb.example/done?code=7", host.await(id(11)).getJSONObject("result").getString("callbackURL"));
    }

    private void openApp(String app, String uri) {
        host.send("{\"method\":\"openApp\",\"params\":{\"app\":\"" + app
                + "\",\"fallbackURL\":\"https://example.org/get\",\"appUri\":\"" + uri + "\"},\"id\":12}");
        // Gives work posted to the main looper time to start the activity before the test looks.
        host.runFor(200);
    }

    @Test
    public void openAppLaunchesTheInstalledAppItsUriTheStoreOrTheFallback() {
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.player";
        player.applicationInfo = new android.content.pm.ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        // Installing the package and giving it a launcher filter lets the package manager find its
        // launch intent.
        shadowOf(host.app.getPackageManager()).installPackage(player);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(player.packageName, "Main"));
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(new ComponentName(player.packageName, "Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        openApp("com.example.player", "");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(launcher.getAction(), started.getAction());
        assertEquals(player.packageName, started.getComponent().getPackageName());

        // With an appUri, the installed app is opened through that URI instead of its launcher.
        openApp("com.example.player", "player://track/1");
        assertEquals("player://track/1", shadowOf(host.activity).getNextStartedActivity().getDataString());

        // The name "spotify" is not installed here, and it maps to its store listing under the
        // package com.spotify.music.
        openApp("spotify", "");
        assertEquals("market://details?id=com.spotify.music", shadowOf(host.activity).getNextStartedActivity().getDataString());

        // A package that is neither installed nor known opens the fallbackURL in a browsable view.
        openApp("com.example.missing", "");
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("https://example.org/get", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Nothing further was recorded, so the missing app started only the browser.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void openUrlStartsABrowsableView() {
        // Unlike openApp, the test checks the started activity right after send, without running
        // the looper.
        host.send("{\"method\":\"openUrl\",\"params\":{\"url\":\"https://example.org/\"}}");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
