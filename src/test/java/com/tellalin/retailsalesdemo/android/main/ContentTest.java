/*
 * Tests the app's UI content against a local HTTP server and Robolectric: extracting the bundled
 * UI when the stored app version differs, and downloading, verifying and installing a new UI zip.
 * They also cover reloading pages, opening cached PDFs, resolving legal documents and the
 * failed-extraction dialog. Each test builds a fresh AppHost, drives the page's calls through send
 * and reads the answers with await. The server handler and the tests share the served body and the
 * downloads counter, and the server is stopped after each test.
 */
package com.tellalin.retailsalesdemo.android.main;

import static com.tellalin.retailsalesdemo.android.main.AppHost.id;
import static com.tellalin.retailsalesdemo.android.main.AppHost.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpServer;
import com.tellalin.retailsalesdemo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Created by serve only, so tests that never download leave it null and stopServer skips it.
     */
    private HttpServer server;
    /** What the server answers for /gui.zip: a body, or null for 404. */
    private volatile byte[] served;
    /**
     * Incremented on the server's handler thread for every request to /gui.zip, including 404s, so
     * a test can show that an answer came without a new fetch.
     */
    private final AtomicInteger downloads = new AtomicInteger();

    /**
     * stop(0) ends the server without waiting for exchanges in progress, so the next test never
     * meets this one's port or handler.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gui.zip", exchange -> {
            downloads.incrementAndGet();
            // Reads served once, so the status and the body of one response always agree even if a
            // test swaps the field meanwhile.
            byte[] body = served;
            // A length of -1 tells HttpServer there is no response body, which matches the 404
            // sent when served is null.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gui.zip";
    }

    private static byte[] guiZip() throws Exception {
        return guiZip("%PDF-1.4");
    }

    /**
     * Writes the pdf entry first and index.html second. brokenZip relies on the first "index.html"
     * in the bytes being that entry's local header name.
     */
    private static byte[] guiZip(String pdf) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pdf/manual.pdf"));
            zip.write(pdf.getBytes());
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>new</html>".getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * Launches the app and sends htmlReady, so the page counts as ready before any other call is
     * made.
     */
    private static AppHost ready() throws Exception {
        AppHost host = new AppHost().launch();
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":false},\"id\":1}");
        return host;
    }

    private static String download(AppHost host, String url) throws Exception {
        host.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + url + "\"}}");
        // Also matches "error", so a failed download fails the assertion with the error message
        // instead of waiting out the 40 s timeout.
        JSONObject done = host.await(m -> method("guiDownloadComplete").test(m) || method("error").test(m));
        assertEquals(done.toString(), "guiDownloadComplete", done.getString("method"));
        return done.getJSONObject("params").getString("id");
    }

    @Test
    public void newAppVersionExtractsTheBundledUiAgainAndTheSameVersionKeepsCurrDir() throws Exception {
        // The stored version "0" differs from the one the app writes ("1", asserted below), so
        // this launch must extract the bundled UI into a new folder and replace curr_dir "old".
        RuntimeEnvironment.getApplication().getSharedPreferences("GABBO_PREF", Context.MODE_PRIVATE).edit()
                .putString("version_minor_num", "0").putString("curr_dir", "old").commit();
        AppHost host = new AppHost().launch();
        String dir = StateMachine.getData("curr_dir");
        assertNotEquals("old", dir);
        assertTrue(host.loadedUrl().contains("/app_" + dir + "/index.html?"));
        assertTrue(FilesUnarchiver.getAppDir(dir).toPath().resolve("index.html").toFile().isFile());
        assertEquals("1", StateMachine.getData("version_minor_num"));

        // A second AppHost acts as a new process that reads the same preferences. With the version
        // now equal, curr_dir must stay the folder made above.
        host = new AppHost().launch();
        assertEquals(dir, StateMachine.getData("curr_dir"));
        assertTrue(host.loadedUrl().contains("/app_" + dir + "/index.html?"));
    }

    @Test
    public void downloadNewGuiExtractsTheZipCopiesItsPdfsAndAnswersAgainWithoutDownloading() throws Exception {
        served = guiZip();
        String url = serve();
        AppHost host = ready();

        String folder = download(host, url);
        assertEquals("<html>new</html>", Files.readString(FilesUnarchiver.getAppDir(folder).toPath().resolve("index.html")));
        assertTrue(new File(host.activity.getExternalCacheDir(), "pdf/manual.pdf").isFile());

        // Asking for the same URL again must give the same folder, and downloads stays at 1, so
        // the answer came without a second request.
        assertEquals(folder, download(host, url));
        assertEquals(1, downloads.get());

        // The "?broken" query makes the URL differ from the one already answered, so this zip is
        // really fetched. The handler ignores the query.
        served = brokenZip();
        host.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + url + "?broken\"}}");
        assertEquals(150, host.await(method("error")).getJSONObject("params").getInt("id"));
        // The broken zip's pdf holds "%PDF-2.0", so the old content still being there shows that
        // nothing was copied from an archive that failed to extract.
        assertEquals("%PDF-1.4", Files.readString(new File(host.activity.getExternalCacheDir(), "pdf/manual.pdf").toPath()));
    }

    /** A zip whose pdf is whole and whose index.html has data that does not inflate. */
    private static byte[] brokenZip() throws Exception {
        // The pdf text differs from guiZip's default so a test can tell which archive's pdf
        // reached the cache.
        byte[] zip = guiZip("%PDF-2.0");
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset of the
        // name in the local file header.
        int name = new String(zip, StandardCharsets.ISO_8859_1).indexOf("index.html");
        // In a zip local header, the extra-field length sits just before the name, and its low
        // byte is at name - 2. The name plus that extra field ends where the compressed data
        // starts. Writing 0xff there sets the deflate block-type bits to 3, a type that does not
        // inflate.
        zip[name + "index.html".length() + (zip[name - 2] & 0xff)] = (byte) 0xff; // a reserved block type
        return zip;
    }

    @Test
    public void verifyMd5MatchesADigestWithALeadingZero() throws Exception {
        // The constructor is not public, so reflection opens it. A null observer is passed because
        // only verifyMd5 is used.
        Constructor<FilesUnarchiver> create = FilesUnarchiver.class.getDeclaredConstructor(Context.class, Observer.class);
        create.setAccessible(true);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gui.zip");
        Files.write(file.toPath(), "gui 15".getBytes());
        // The expected digest begins with a 0 digit, so the test passes only if verifyMd5 accepts
        // the full 32-character hex form including that zero.
        assertTrue(create.newInstance(RuntimeEnvironment.getApplication(), null).verifyMd5(file, "0851ea5b62e943cb4eed519be9d0cf9e"));
    }

    @Test
    public void aFailedDownloadSendsError150AndTheSameUrlLaterSucceeds() throws Exception {
        // served is still null here, so the first request gets a 404.
        String url = serve();
        AppHost host = ready();

        host.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + url + "\"}}");
        JSONObject error = host.await(method("error"));
        // A 404 gives error 150 with sid gui_download_fail, and the whole params object is
        // compared so that no other field is added.
        assertEquals("{\"id\":150,\"sid\":\"gui_download_fail\"}", error.getJSONObject("params").toString());

        // A 200 response whose body is not a zip must fail with the same error 150 as a missing
        // file.
        served = "not a zip".getBytes();
        host.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + url + "\"}}");
        assertEquals(150, host.await(method("error")).getJSONObject("params").getInt("id"));

        // Earlier failures must not block this URL: the third try with a valid zip succeeds and is
        // recorded as application_update_folder.
        served = guiZip();
        String folder = download(host, url);
        assertEquals(StateMachine.getData("application_update_folder"), folder);
        assertTrue(FilesUnarchiver.getAppDir(folder).toPath().resolve("index.html").toFile().isFile());
    }

    @Test
    public void installNewGuiLoadsTheFolderDropsTheOldOneAndReportsSuccessOnHtmlReady() throws Exception {
        served = guiZip();
        String url = serve();
        AppHost host = ready();
        // Kept so the test can check that installing removes that folder's app_ directory.
        String old = StateMachine.getData("curr_dir");
        String folder = download(host, url);

        host.send("{\"method\":\"installNewGui\",\"params\":{\"id\":\"" + folder + "\"}}");
        // Installing runs asynchronously, so the test waits for curr_dir to change rather than
        // checking right after send.
        host.waitFor(() -> folder.equals(StateMachine.getData("curr_dir")));
        assertTrue(host.loadedUrl().contains("/app_" + folder + "/index.html?"));
        assertFalse(new File(FilesUnarchiver.getAppDir(folder).getParentFile(), "app_" + old).exists());

        // The success message is sent only once the reloaded page reports htmlReady again.
        host.send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":false},\"id\":1}");
        // Comparing the whole params object checks both the id 100 and the sid.
        assertEquals("{\"id\":100,\"sid\":\"gui_install_success\"}", host.await(method("message")).getJSONObject("params").toString());
    }

    @Test
    public void reloadWebviewLoadsThatPageOfCurrDir() throws Exception {
        AppHost host = ready();
        host.send("{\"method\":\"reloadWebview\",\"params\":{\"url\":\"other.html\"}}");
        // The page name is resolved inside the app_ folder of curr_dir, and a protocol_version
        // query is appended.
        host.waitFor(() -> host.loadedUrl().contains("/app_" + StateMachine.getData("curr_dir") + "/other.html?protocol_version="));
    }

    @Test
    public void openPdfStartsAChooserForAViewerInsideTheCacheOnly() throws Exception {
        AppHost host = ready();
        File pdf = new File(host.activity.getExternalCacheDir(), "pdf/manual.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        // secret.pdf is written one level above the external cache dir, so "../secret.pdf" below
        // names a file that exists but lies outside the cache.
        Files.write(new File(host.activity.getExternalCacheDir().getParentFile(), "secret.pdf").toPath(), "%PDF".getBytes());

        host.send("{\"method\":\"openPdf\",\"params\":{\"url\":\"pdf/manual.pdf\"},\"id\":9}");
        // No activity handles application/pdf yet, so an existing file still answers
        // viewerNotFound.
        assertEquals("viewerNotFound", host.await(id(9)).getString("error"));

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setType("application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdf";
        viewer.activityInfo.name = "Viewer";
        // Registers a package-manager match for ACTION_VIEW with type application/pdf, so a viewer
        // now exists.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(view, viewer);

        host.send("{\"method\":\"openPdf\",\"params\":{\"url\":\"pdf/manual.pdf\"},\"id\":10}");
        assertEquals("{\"result\":\"success\",\"error\":null,\"id\":10}", host.await(id(10)).toString());
        // A chooser is started rather than the viewer itself, and the viewer intent travels as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", target.getType());
        // The target's data path is the file's full path inside the external cache dir.
        assertEquals(pdf.getPath(), target.getData().getPath());

        host.send("{\"method\":\"openPdf\",\"params\":{\"url\":\"pdf/missing.pdf\"},\"id\":11}");
        assertEquals("fileNotFound", host.await(id(11)).getString("error"));
        // The file exists, but the relative path leaves the cache, so the answer is the same
        // fileNotFound as for a missing file.
        host.send("{\"method\":\"openPdf\",\"params\":{\"url\":\"../secret.pdf\"},\"id\":12}");
        assertEquals("fileNotFound", host.await(id(12)).getString("error"));
    }

    @Test
    public void getLegalDocPathNamesTheExtractedLicence() throws Exception {
        AppHost host = ready();
        host.send("{\"method\":\"getLegalDocPath\",\"params\":{\"type\":\"lcns\",\"lang\":\"en\"},\"id\":10}");
        // The answer is relative to the page's own app_ folder, hence the leading "../". The
        // licence file must also exist after extraction.
        assertEquals("../app_legal/platform_license.txt", host.await(id(10)).getString("result"));
        assertTrue(new File(FilesUnarchiver.getAppDir("legal"), "platform_license.txt").isFile());

        // For the eula type, the language code is added to the file name.
        host.send("{\"method\":\"getLegalDocPath\",\"params\":{\"type\":\"eula\",\"lang\":\"de\"},\"id\":11}");
        assertEquals("../app_legal/eula_de.txt", host.await(id(11)).getString("result"));
    }

    @Test
    public void aFailedExtractionShowsTheErrorWhoseOkExits() throws Exception {
        AppHost host = new AppHost().launch();
        // The failure is fed straight to the WebFragment's update as an observer notification
        // carrying only an error code, with no real extraction.
        UnzipRequest failed = new UnzipRequest();
        failed.errorCode = R.string.error_file_not_found;
        AppFactory.getInstance().getWebFragment().update(null, failed);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.error_file_not_found), shadowOf(dialog).getTitle().toString());
        // Pressing OK on the dialog must finish the activity. The test waits because finishing
        // goes through the main looper.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> host.activity.isFinishing());
    }
}
