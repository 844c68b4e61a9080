/*
 * Robolectric tests for startup. Starting the host creates the Garlador instance, which uploads a
 * signed "session-started" event first. After startup, engine services such as the file system and
 * the locale give answers based on the activity's assets and folders.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zf3.GameActivity;
import com.zf3.io.AndroidFileSystem;
import com.zf3.localization.SystemLocale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void activityStartsTheSdkWhichUploadsItsSessionSigned() {
        TestHost.start();
        assertNotNull(Garlador.getInstance());
        TestHost.waitFor(() -> !TestHost.server.events().isEmpty());
        // The stand-in keeps only requests whose Hawk header it verified.
        assertTrue(TestHost.server.requests().contains("POST /events"));
        // The session start is the first event the server records.
        assertEquals("session-started", TestHost.server.events().get(0).get("name").getAsString());
    }

    @Test
    public void engineServicesAnswerThroughTheStart() {
        GameActivity activity = TestHost.start();
        // The file system checks names against the app's assets and reports the activity's cache
        // and files folders.
        AndroidFileSystem fs = new AndroidFileSystem();
        assertTrue(fs.assetExists("garlador-fallback.png"));
        assertFalse(fs.assetExists("missing.png"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), fs.cachesDirectory());
        assertEquals(activity.getFilesDir().getAbsolutePath(), fs.filesDirectory());
        // In this test environment the preferred locales are a single entry, "en-US".
        assertArrayEquals(new String[]{"en-US"}, new SystemLocale().getPreferredLocales());
    }
}
