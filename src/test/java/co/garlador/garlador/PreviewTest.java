/*
 * Robolectric tests for AndroidGarladorPreview, which puts a GIF into the game activity's layout
 * as a GifImageView. The first test records a short GIF through the bridge. It then drives the
 * preview through add, start, stop, hide, show and remove, advancing the main looper with
 * TestHost.tick. Other tests check that unusable files add no view and that layout coordinates are
 * truncated to whole pixels.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.zf3.GameActivity;
import com.zf3.GameView;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.garlador.AndroidGarladorPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Kept so that preview() can search this activity's views.
     */
    private GameActivity activity;

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Ticks first so that posted view changes are applied, then returns the preview view, or null
     * when none is attached.
     */
    private GifImageView preview() {
        TestHost.tick(10);
        return TestHost.findPreview(activity);
    }

    @Test
    public void previewOfTheRecordingAnimatesInTheLayoutUntilRemoved() {
        activity = TestHost.start();
        AndroidGarlador game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        // Keeps at most 4 frames (the fourth argument), so rendering 6 frames below leaves a
        // 4-frame GIF.
        game.setDefaultRecordingConfig("", 20, 10, 4, 0);
        game.startRecording();
        TestHost.render(game, "", 6, 4);
        game.stopRecording();
        TestHost.waitForRecording("");

        AndroidGarladorPreview preview = new AndroidGarladorPreview("");
        preview.add();
        GifImageView view = preview();
        assertEquals(4, view.getNumberOfFrames());
        preview.start();
        TestHost.tick(10);
        // After start, the drawable shown changes within 100 ms of ticking, which shows the
        // preview animates.
        Drawable first = view.currentFrame;
        TestHost.tick(100);
        assertNotEquals(first, view.currentFrame);
        preview.stop();
        TestHost.tick(10);
        // After stop, the frame stays the same drawable across 300 ms.
        Drawable stopped = view.currentFrame;
        TestHost.tick(300);
        assertSame(stopped, view.currentFrame);

        preview.hide();
        assertEquals(View.INVISIBLE, preview().getVisibility());
        preview.show();
        assertEquals(View.VISIBLE, preview().getVisibility());
        preview.remove();
        assertNull(preview());
        // Adding after remove creates a new view instead of reusing the old one.
        preview.add();
        assertNotSame(view, preview());
    }

    @Test
    public void aFileThatIsNoGifAddsNothing() throws Exception {
        activity = TestHost.start();
        File text = new File(activity.getCacheDir(), "note.gif");
        // The file has a .gif name but not GIF content, and neither it nor a missing file produces
        // a preview.
        Files.write(text.toPath(), "not a gif".getBytes());
        new AndroidGarladorPreview(text.getPath()).add();
        assertNull(preview());
        new AndroidGarladorPreview(new File(activity.getCacheDir(), "missing.gif").getPath()).add();
        assertNull(preview());
    }

    @Test
    public void layoutPlacesThePreviewOnWholePixels() throws Exception {
        activity = TestHost.start();
        File gif = new File(activity.getCacheDir(), "one.gif");
        GifWriter writer = new GifWriter(2, 2, gif.getPath());
        writer.addFrame(new byte[16], 100);
        writer.finish();
        AndroidGarladorPreview preview = new AndroidGarladorPreview(gif.getPath());
        preview.add();
        // Each value is truncated, not rounded: 10.9 gives 10, 20.5 gives 20, 100.7 gives 100 and
        // 50.2 gives 50.
        preview.layout(10.9f, 20.5f, 100.7f, 50.2f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(100, params.width);
        assertEquals(50, params.height);
    }
}
