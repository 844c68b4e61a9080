/*
 * Robolectric tests for sharing through the bridge. Each test sets a share config, calls share or
 * shareScreenshot, and takes the resulting chooser Intent from the activity. It checks the SEND
 * Intent's text, MIME type and attached stream, then what the test server received and what the
 * native game was told once the chooser closed. The tests cover a recorded GIF, a plain link, the
 * fallback PNG, failed uploads and a screenshot.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zf3.GameActivity;
import com.zf3.GameView;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.host.Gpu;
import com.zf3.host.NativeGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private GameActivity activity;
    private AndroidGarlador game;

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * The message text, fallback asset, recording id, a link with encoded path and query, JSON
     * data and the GIF choice are set here. The wait for a first event ensures the SDK session is
     * running before the test proceeds.
     */
    private void start(String recordingId, boolean useGif) {
        activity = TestHost.start();
        game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        game.setDefaultShareConfig("Beat me", "garlador-fallback.png", recordingId,
                "https://game.example/level/2%20b?x=1%262", "{\"score\":7}", useGif);
        TestHost.waitFor(() -> !TestHost.server.events().isEmpty());
    }

    /**
     * Reads the attached file through the content resolver, using the Uri in EXTRA_STREAM.
     */
    private byte[] stream(Intent send) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * An Android chooser wraps the actual SEND Intent in EXTRA_INTENT.
     */
    private Intent sent(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareUploadsTheRecordingsGifAndReportsTheOutcome() throws Exception {
        start("s", true);
        game.setDefaultRecordingConfig("s", 20, 10, 4, 0);
        game.startRecording();
        TestHost.render(game, 6, 50);
        game.share();
        Intent chooser = TestHost.waitForChooser(activity);
        Intent send = sent(chooser);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String userId = DependencyManager.getInstance().getSharingManager().getUserId();
        // The link keeps the encoded path and query and appends _m, whose value starts with the
        // user id. The text is checked below to end with the share id the server received.
        assertTrue(text.startsWith("Beat me https://zf3.link.example/s/level/2%20b?x=1%262&_m=" + userId));
        assertEquals("image/gif", send.getType());
        // A shared GIF starts with this six-byte header.
        assertEquals("GIF89a", new String(stream(send), 0, 6, "US-ASCII"));

        TestHost.waitFor(() -> TestHost.server.media().size() == 1);
        // The upload is asynchronous, so the test waits until the stored share is marked as
        // submitted.
        TestHost.waitFor(() -> DependencyManager.getInstance().getSharingManager().getStore().getShares().get(0).isSubmitted());
        String shareId = TestHost.server.shares().keySet().iterator().next();
        assertEquals("image/gif", TestHost.server.mediaTypes().get(shareId));
        assertTrue(text.endsWith(shareId));

        // Picking a target only tells the game the share was possibly completed. The same status
        // is queued as a "share" event, and the queue is read under EventManager.LOCK.
        TestHost.chooseTarget(activity, chooser, true);
        assertEquals(1, NativeGame.get("sharePossiblyCompleted").size());
        EventManager events = DependencyManager.getInstance().getEventManager();
        TestHost.waitFor(() -> {
            synchronized (EventManager.LOCK) {
                return events.queue.stream().anyMatch(e -> "share".equals(e.name)
                        && "possibly-completed".equals(e.details.status) && shareId.equals(e.details.shareId));
            }
        });
    }

    @Test
    public void linkSharesNoMediaAndCompletes() throws Exception {
        start("", false);
        game.share();
        Intent chooser = TestHost.waitForChooser(activity);
        assertEquals("text/plain", sent(chooser).getType());
        assertNull(sent(chooser).getParcelableExtra(Intent.EXTRA_STREAM));
        TestHost.waitFor(() -> TestHost.server.shares().size() == 1);
        // A RESULT_OK from the chooser is reported to the game as shareCompleted.
        shadowOfActivity().receiveResult(chooser, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> !NativeGame.get("shareCompleted").isEmpty());
        assertTrue(TestHost.server.media().isEmpty());
    }

    @Test
    public void withoutFramesTheFallbackImageIsSharedAndDismissalReported() throws Exception {
        // No frames were ever recorded under this id, so the 48-pixel-wide fallback PNG is shared,
        // and the server records a gifState of "fallback".
        start("never-recorded", true);
        game.share();
        Intent chooser = TestHost.waitForChooser(activity);
        assertEquals("image/png", sent(chooser).getType());
        byte[] png = stream(sent(chooser));
        Bitmap fallback = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(48, fallback.getWidth());
        TestHost.waitFor(() -> TestHost.server.media().size() == 1);
        assertEquals("fallback", TestHost.server.shares().values().iterator().next().get("gifState").getAsString());
        // Closing the chooser without a target reports shareDismissed.
        TestHost.chooseTarget(activity, chooser, false);
        assertEquals(1, NativeGame.get("shareDismissed").size());
    }

    @Test
    public void failedShareUploadsAreRetriedOrReported() throws Exception {
        start("", false);
        // The share still reaches the server after one 503 response.
        TestHost.server.failNext(1, 503);
        game.share();
        TestHost.waitFor(() -> TestHost.server.shares().size() == 1);

        // After a 400 response the error is logged and no second share is stored.
        TestHost.server.failNext(1, 400);
        game.share();
        TestHost.waitFor(() -> ShadowLog.getLogsForTag("Garlador").stream()
                .anyMatch(l -> l.msg.equals("Failed to upload share")));
        assertEquals(1, TestHost.server.shares().size());
    }

    @Test
    public void screenshotSharesAPngOfTheFrameDrawnNow() throws Exception {
        start("", true);
        // The screenshot is taken from the next frame rendered: the GPU frame index read before
        // rendering matches the PNG's top-left pixel.
        game.shareScreenshot();
        int frame = Gpu.framesRead();
        TestHost.render(game, 1, 10);
        Intent send = sent(TestHost.waitForChooser(activity));
        assertEquals("image/png", send.getType());
        byte[] png = stream(send);
        Bitmap still = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Gpu.topColor(frame), still.getPixel(0, 0));
        assertEquals(0xff0000ff, still.getPixel(0, Gpu.height - 1));
        TestHost.waitFor(() -> "image/png".equals(TestHost.server.mediaTypes().values().stream().findFirst().orElse(null)));
    }

    /**
     * The shadow gives access to receiveResult, which feeds a chooser result back to the activity.
     */
    private org.robolectric.shadows.ShadowActivity shadowOfActivity() {
        return org.robolectric.Shadows.shadowOf(activity);
    }
}
