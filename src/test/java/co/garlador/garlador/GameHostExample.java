/*
 * Runs a scripted session end to end and prints each step's result with the "[example]" prefix. On
 * device A it records with a pause, shows a preview, shares the GIF and a screenshot, fetches the
 * shares and builds a share link. Device B then opens that link. Device A returns with its user
 * id, receives the sent-share-opened callback and resets its identity. The steps depend on each
 * other: the share uses the "level-3" recording made earlier, and device A's return reuses the
 * user id read before the switch. Each step waits through TestHost.waitFor before the next one.
 */
package co.garlador.garlador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zf3.GameActivity;
import com.zf3.GameView;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.garlador.AndroidGarladorPreview;
import com.zf3.host.NativeGame;
import com.zf3.io.AndroidFileSystem;
import com.zf3.localization.SystemLocale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Plays the native game's part against the backend stand-in, on two devices in turn, and prints
 * what the game receives. Run: mvn -B test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    @Test
    public void run() throws Exception {
        // Device A starts the game.
        GameActivity activity = TestHost.start();
        // Prints whether one asset exists and another does not, along with the caches directory
        // and the preferred locales.
        AndroidFileSystem fs = new AndroidFileSystem();
        say("assetExists(garlador-fallback.png)=" + fs.assetExists("garlador-fallback.png")
                + " assetExists(none.png)=" + fs.assetExists("none.png") + " caches=" + fs.cachesDirectory()
                + " locales=" + Arrays.toString(new SystemLocale().getPreferredLocales()));
        // The second argument, 0.5 here, is passed where the other examples pass 1.
        AndroidGarlador game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 0.5f);
        game.getUserId();
        // The first flag picks the dynamic colour table, as EncodingTest uses it.
        game.setDefaultGarladorConfig(true, true);
        game.setDefaultRecordingConfig("level-3", 20, 10, 12, 600);

        // Record, pause, resume, stop.
        game.startRecording();
        TestHost.render(game, 10, 50);
        // Frames rendered while paused are not recorded, except the one requested with
        // captureFrame.
        game.pauseRecording();
        TestHost.render(game, 3, 50);
        game.captureFrame();
        TestHost.render(game, 2, 50);
        // Printing the frame count at this point shows how many frames were kept while paused.
        say("paused, one frame captured: frames="
                + DependencyManager.getInstance().getRecordingManager().findRecording("level-3").getFrames());
        // Starting again with the same default config continues the "level-3" recording.
        game.startRecording();
        TestHost.render(game, 10, 50);
        game.stopRecording();
        // Waits until the stopped recording has been saved before reading its size and frame
        // files.
        Recording recording = TestHost.waitForRecording("level-3");
        say("recording: frames=" + recording.getFrames() + " size=" + recording.getSurfaceWidth() + "x"
                + recording.getSurfaceHeight() + " files=" + recording.getOverflowStrategy().getFrameFiles().size());

        // Preview the recording's GIF.
        AndroidGarladorPreview preview = new AndroidGarladorPreview("");
        preview.add();
        // Fractional coordinates check how the preview's left, top and size are rounded; the
        // values are printed below.
        preview.layout(10.7f, 20.2f, 160.9f, 120f);
        preview.start();
        // The preview view is added on the main thread, so the test polls until it appears in the
        // activity.
        TestHost.waitFor(() -> TestHost.findPreview(activity) != null);
        GifImageView view = TestHost.findPreview(activity);
        say("preview: frames=" + view.getNumberOfFrames() + " left=" + view.getLeft() + " top=" + view.getTop()
                + " size=" + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        preview.remove();
        // Runs the queued main-thread work so the preview removal completes before sharing starts.
        shadowOf(Looper.getMainLooper()).idle();

        // Share the recording and pick a target.
        game.setDefaultShareConfig("Beat my score!", "garlador-fallback.png", "level-3",
                "https://game.example/level/3?mode=hard", "{\"score\":42}", true);
        game.share();
        Intent chooser = TestHost.waitForChooser(activity);
        // The chooser wraps the send intent in EXTRA_INTENT, which holds the text, MIME type and
        // stream being shared.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        say("chooser: " + send.getStringExtra(Intent.EXTRA_TEXT) + " type=" + send.getType()
                + " stream=" + send.getParcelableExtra(Intent.EXTRA_STREAM));
        File gif = recordingGif(recording);
        printGif(gif);
        // Picking a target sends the share, and the wait below expects one share record and one
        // media upload on the server.
        TestHost.chooseTarget(activity, chooser, true);
        TestHost.waitFor(() -> TestHost.server.shares().size() == 1 && TestHost.server.media().size() == 1);
        say("server: shares=" + TestHost.server.shares().keySet() + " media=" + TestHost.server.mediaTypes());

        game.shareScreenshot();
        // The screenshot is taken from a frame rendered after the request.
        TestHost.render(game, 1, 0);
        Intent still = TestHost.waitForChooser(activity);
        TestHost.chooseTarget(activity, still, false);
        say("screenshot: " + ((Intent) still.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        game.getShares();
        // The list arrives through the native onShares callback, which is recorded by NativeGame.
        TestHost.waitFor(() -> !NativeGame.get("onShares").isEmpty());
        String userA = DependencyManager.getInstance().getSharingManager().getUserId();
        // The store's list is newest first, so index 1 is the second newest share.
        Share shared = DependencyManager.getInstance().getSharingManager().getStore().getShares().get(1);
        Uri link = shared.buildShareUri("zf3.link.example", "/s");
        say("link: " + link);

        // Device B opens the link.
        TestHost.switchDevice(new Intent(Intent.ACTION_VIEW, link), null);
        // Constructing AndroidGarlador starts the SDK on device B, which reads the link and
        // reports the opened share.
        new AndroidGarlador(GameView.RenderApi.ES2.value(), 1f);
        TestHost.waitFor(() -> !NativeGame.get("receivedShareOpened").isEmpty());

        // Device A comes back and hears that its share was opened.
        TestHost.switchDevice(new Intent(Intent.ACTION_MAIN), userA);
        new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        TestHost.waitFor(() -> !NativeGame.get("sentShareOpened").isEmpty());
        game.resetIdentity();
        // Resetting gives device A a new identity, which makes a third user on the server.
        TestHost.waitFor(() -> TestHost.server.users().size() == 3);
        say("server users: " + TestHost.server.users());
        TestHost.stop();
    }

    private static File recordingGif(Recording recording) {
        return MediaFileType.GIF.getOutputFile(org.robolectric.RuntimeEnvironment.getApplication(),
                recording.getRecordingId(), recording.getMediaId());
    }

    private static void printGif(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        // try-with-resources closes the image stream once the frames have been read.
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            int frames = reader.getNumImages(true);
            StringBuilder delays = new StringBuilder();
            for (int i = 0; i < frames; i++) {
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // delayTime is in hundredths of a second, so multiplying by 10 gives milliseconds.
                delays.append(Integer.parseInt(gce.getAttribute("delayTime")) * 10).append(" ");
            }
            say("gif: " + gif + " bytes=" + gif.length() + " frames=" + frames + " size="
                    + reader.getWidth(0) + "x" + reader.getHeight(0) + " delays(ms)=" + delays);
        }
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
