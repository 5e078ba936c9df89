/*
 * Checks a first launch: the bundled UI is unpacked into a directory named by the stored curr_dir
 * value, its index page is loaded, and version_minor_num is stored as 1.
 */
package com.tellalin.retailsalesdemo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void firstStartExtractsTheBundledUiAndLoadsItsIndexPage() throws Exception {
        AppHost host = new AppHost().launch();

        String dir = StateMachine.getData("curr_dir");
        String url = host.loadedUrl();
        // The URL must point at index.html in app_<curr_dir> with protocol_version 1,
        // native_version "1.0.1 demo" with its space encoded as %20, tablet 0, and a numeric
        // screen_size.
        assertTrue(url, url.matches("file://.*/app_" + dir + "/index\\.html\\?protocol_version=1"
                + "&native_version=1\\.0\\.1%20demo&tablet=0&screen_size=[0-9.]+"));
        assertTrue(FilesUnarchiver.getAppDir(dir).toPath().resolve("index.html").toFile().isFile());
        assertEquals("1", StateMachine.getData("version_minor_num"));
    }
}
