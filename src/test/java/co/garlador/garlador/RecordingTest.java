/*
 * Robolectric tests for recording gameplay frames through the bridge. The record helper
 * configures, starts, renders, stops and waits for a finished Recording. The tests then inspect
 * its frame files, its pause and resume behaviour, and cleanup of completed recordings. They also
 * cover reloading a kept recording on a second start, and whether scheduled captures stay
 * independent between recordings. TestHost.start followed by a new AndroidGarlador is needed
 * before any recording call.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zf3.GameView;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.host.Gpu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Set by start(); the record helper uses it.
     */
    private AndroidGarlador game;

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Renders `frames` frames but expects only min(frames, maxFrames) captures. For example,
     * record("r", 4, 9) expects 4.
     */
    private Recording record(String id, int maxFrames, int frames) {
        game.setDefaultRecordingConfig(id, 20, 10, maxFrames, 0);
        game.startRecording();
        TestHost.render(game, id, frames, Math.min(frames, maxFrames));
        game.stopRecording();
        return TestHost.waitForRecording(id);
    }

    private void start() {
        TestHost.start();
        game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
    }

    @Test
    public void recordingKeepsTheNewestMaxFramesWithTheGpuPictures() {
        start();
        Recording recording = record("r", 4, 9);
        // Holds the frame files that remain on disk, ordered as the loop below checks.
        List<File> files = recording.getOverflowStrategy().getFrameFiles();
        assertEquals(4, files.size());
        assertEquals(4, recording.getFrames());
        List<Integer> tops = new ArrayList<>();
        for (File file : files) {
            Bitmap frame = BitmapFactory.decodeFile(file.getPath());
            assertEquals(Gpu.width, frame.getWidth());
            // Each kept frame has the GPU's width and the same bottom-left pixel, while the
            // top-left pixel differs between GPU frames.
            assertEquals(0xff0000ff, frame.getPixel(0, Gpu.height - 1));
            tops.add(frame.getPixel(0, 0));
        }
        // Oldest to newest, and the last frame is among the last ones the GPU drew.
        int last = -1;
        // Finds the GPU frame index whose top colour matches. Strictly increasing indices mean the
        // files run from oldest to newest, with no repeats.
        for (int top : tops) {
            int n = 0;
            while (Gpu.topColor(n) != top) {
                n++;
            }
            assertTrue(n > last);
            last = n;
        }
        // The newest kept frame comes from the last three frames the GPU read.
        assertTrue(last >= Gpu.framesRead() - 3);
    }

    @Test
    public void pauseKeepsTheRecordingAndStartResumesIt() {
        start();
        game.setDefaultRecordingConfig("p", 20, 10, 50, 0);
        game.startRecording();
        TestHost.render(game, "p", 3, 1);
        game.pauseRecording();
        RecordingManager manager = DependencyManager.getInstance().getRecordingManager();
        Recording paused = manager.activeRecording;
        // Waits for captures already in flight to settle, so the frame count read next stays
        // stable.
        paused.awaitCaptures(60_000);
        paused.awaitCaptures(60_000);
        int frames = paused.getFrames();
        assertFalse(paused.isFinished());
        // Renders more frames while paused; the frame count must not change.
        TestHost.render(game, 3, 50);
        assertEquals(frames, paused.getFrames());

        // Starting again resumes the same paused Recording instead of creating a new one.
        game.startRecording();
        TestHost.renderUntil(game, () -> paused.getFrames() > frames);
        assertSame(paused, manager.activeRecording);

        // Deleting the active recording removes its cache folder and clears the active recording.
        game.deleteRecording("p");
        TestHost.waitFor(() -> !SdkUtils.cacheSubdir(org.robolectric.RuntimeEnvironment.getApplication(), "p").exists());
        assertNull(manager.activeRecording);
    }

    @Test
    public void completedRecordingsAreCleanedUnlessKept() {
        start();
        record("a", 5, 3);
        record("b", 5, 3);
        RecordingManager manager = DependencyManager.getInstance().getRecordingManager();
        // Under the default config, the completed recording "a" is gone from the store after "b"
        // has been recorded.
        assertNull(manager.store.load("a"));

        // With this config, completed recordings are kept, so "c" can still be loaded after "d".
        game.setDefaultGarladorConfig(false, true);
        Recording kept = record("c", 5, 3);
        record("d", 5, 3);
        Recording loaded = manager.store.load("c");
        assertNotNull(loaded);

        // A second run finds the kept recording, with its frames and state.
        TestHost.server.stop();
        // Starting again finds "c" through the recording manager of the new start.
        start();
        Recording again = DependencyManager.getInstance().getRecordingManager().findRecording("c");
        assertEquals(kept.getFrames(), again.getFrames());
        assertEquals(kept.getSurfaceWidth(), again.getSurfaceWidth());
        assertEquals(kept.getOverflowStrategy().getFrameFiles(), again.getOverflowStrategy().getFrameFiles());
        assertTrue(again.isFinished());
    }

    @Test
    public void stoppingOneRecordingLeavesAnothersCaptureScheduled() {
        start();
        AtomicBoolean captured = new AtomicBoolean();
        // Schedules work on the "o" recording; stopping the separate "s" recording must not cancel
        // it.
        new RecordingConfig().id("o").createRecording(RuntimeEnvironment.getApplication())
                .postDelayed(() -> captured.set(true), 100);
        new RecordingConfig().id("s").createRecording(RuntimeEnvironment.getApplication()).stopCapturing();
        TestHost.waitFor(captured::get);
    }
}
