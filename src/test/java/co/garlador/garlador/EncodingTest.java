/*
 * Robolectric tests that read GIF output back with javax.imageio. A recorded session must encode
 * to a GIF whose frame count, width, delays and colours match the captured frames. A dynamic
 * colour table must keep two colours that the fixed palette rounds, and encoding a recording
 * without dimensions must throw. Each test starts TestHost itself, and tearDown stops it. read,
 * delayMs and close are shared helpers for opening a GIF, reading a frame's delay and comparing
 * colours channel by channel.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zf3.GameView;
import com.zf3.garlador.AndroidGarlador;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Binds the first registered GIF reader to an image stream over the file, so frames and
     * metadata can be read by index.
     */
    private static ImageReader read(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(gif);
        reader.setInput(in);
        return reader;
    }

    private static int delayMs(ImageReader reader, int frame) throws Exception {
        // GIF stores each frame's delay in hundredths of a second in its graphic control
        // extension, so the value is multiplied by 10 to give milliseconds: 70 becomes 700.
        IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
        return 10 * Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0))
                .getAttribute("delayTime"));
    }

    private static boolean close(int expected, int actual, int tolerance) {
        // Shifts 0, 8 and 16 select the blue, green and red bytes of an ARGB int, and alpha is
        // never compared. Example: channels 0x64 and 0x70 differ by 12, which passes a tolerance
        // of 43 but fails one of 7.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void recordedRecordingEncodesToAGifWithItsFramesAndDelays() throws Exception {
        TestHost.start();
        AndroidGarlador game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        game.setDefaultRecordingConfig("e", 20, 10, 5, 700);
        game.startRecording();
        TestHost.render(game, "e", 8, 5);
        game.stopRecording();
        Recording recording = TestHost.waitForRecording("e");
        // The frame files written during capture are the reference that each decoded GIF frame is
        // compared with.
        List<File> frames = recording.getOverflowStrategy().getFrameFiles();

        ImageReader gif = read(PreviewData.create(context, recording).gifFile);
        assertEquals(5, gif.getNumImages(true));
        assertEquals(recording.getSurfaceWidth(), gif.getWidth(0));
        for (int i = 0; i < 5; i++) {
            // The last frame must carry the 700 ms given to the recording config. Every other
            // frame must carry 1000 divided by the effective frame rate, using integer division.
            assertEquals(i == 4 ? 700 : 1000 / recording.getEffectiveFrameRate(), delayMs(gif, i));
            int drawn = BitmapFactory.decodeFile(frames.get(i).getPath()).getPixel(0, 0);
            // FIXED is a 3-3-2 palette: red and green within 18, blue within 43.
            assertTrue(close(drawn, gif.read(i).getRGB(0, 0), 43));
        }
    }

    private static int[] encodeTwoColours(AndroidGarlador game, boolean dynamic, File out) throws Exception {
        game.setDefaultGarladorConfig(dynamic, false);
        GifWriter writer = new GifWriter(2, 1, out.getPath());
        // Eight bytes for a 2×1 writer, which is four bytes per pixel.
        byte[] pixels = {100, (byte) 150, (byte) 200, (byte) 255, 13, 77, (byte) 201, (byte) 255};
        writer.analyzeFrame(pixels);
        writer.addFrame(pixels, 100);
        // finish returning true means the file was completed and can be read back.
        assertTrue(writer.finish());
        ImageReader reader = read(out);
        return new int[]{reader.read(0).getRGB(0, 0), reader.read(0).getRGB(1, 0)};
    }

    @Test
    public void dynamicColourTableKeepsColoursThatTheFixedOneRounds() throws Exception {
        TestHost.start();
        AndroidGarlador game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        int[] wanted = {0xff6496c8, 0xff0d4dc9};
        int[] fixed = encodeTwoColours(game, false, new File(context.getCacheDir(), "f.gif"));
        int[] dynamic = encodeTwoColours(game, true, new File(context.getCacheDir(), "d.gif"));
        for (int i = 0; i < 2; i++) {
            // The dynamic table must land within 7 per channel. The fixed table must miss by more
            // than 7 but stay within 43, the bound given for its palette.
            assertTrue(close(wanted[i], dynamic[i], 7));
            assertFalse(close(wanted[i], fixed[i], 7));
            assertTrue(close(wanted[i], fixed[i], 43));
        }
    }

    @Test
    public void recordingWithoutDimensionsIsRefused() {
        TestHost.start();
        // The config sets only an id, so the recording has no dimensions.
        Recording recording = new RecordingConfig().id("none").createRecording(context);
        MediaEncoder encoder = MediaEncoder.getEncoders(context).get(0);
        // The first encoder must refuse the recording even with an empty frame list.
        assertThrows(EncoderException.class, () -> encoder.encode(context, recording, Collections.emptyList()));
    }
}
