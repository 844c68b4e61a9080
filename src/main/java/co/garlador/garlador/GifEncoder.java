/*
 * Encodes a recording's frame files into a GIF at the format's output path. Each frame is decoded
 * into a shared cache, copied as RGBA into one reusable buffer, and passed to GifWriter. In
 * dynamic colour mode, a first pass analyzes a sample of frames before the second pass adds all of
 * them. The method returns the file only if at least one frame was added and finish succeeded, and
 * null otherwise.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Wrapper class for GifWriter to turn a number of rendered frames into Gif file
 */
class GifEncoder extends MediaEncoder {

    /**
     * Used here only for decode, which fills the shared frameCache.
     */
    private final GifEncoderFactory bitmapLoader;

    GifEncoder() {
        // Requires DependencyManager to have been initialized with a context, because
        // getInstance() throws otherwise.
        this.bitmapLoader = DependencyManager.getInstance().getGifEncoderFactory();
    }

    @Override
    File encode(Context context, Recording recording, List<File> frames) throws EncoderException {
        int width = recording.getSurfaceWidth();
        int height = recording.getSurfaceHeight();

        // Four bytes per pixel, so 320×240 gives 307,200 bytes. A zero width or height makes the
        // size 0 and is rejected.
        int bufferSize = width * height * 4;
        if (bufferSize == 0) {
            throw new EncoderException("Recording without dimensions");
        }

        ByteBuffer rgbaBuffer = ByteBuffer.allocate(bufferSize);
        BitmapFactory.Options opts = createBitmapOptions(width, height);

        File outFile = this.getFormat().getOutputFile(context, recording.getRecordingId(), recording.getMediaId());
        GifWriter gif = new GifWriter(width, height, outFile.getPath());

        FrameOverlay frameOverlay = recording.getOverlay();

        int successfulFramesAdded = 0;
        // A single cache is shared by every decode in both passes and is released in the finally
        // block, even when encoding throws.
        final Frame frameCache = new Frame(0, 0);
        try {
            if (gif.colorMode == GifColorTable.DYNAMIC) {
                // Analyze frames using the first pass of the two-pass gif encoding
                long firstPassStartNs = System.nanoTime();
                int numFrames = frames.size();
                if (frameOverlay != null) {
                    // With an overlay, the last file is left out of sampling and analyzed
                    // separately with the overlay applied, so the palette includes the overlay's
                    // colours.
                    numFrames--;
                }
                // Samples every third frame. With 10 frames and no overlay it analyzes 0, 3, 6 and
                // 9. With an overlay numFrames is 9, giving 0, 3 and 6.
                for (int i = 0; i < numFrames; i += 3) {
                    byte[] pixels = this.decodeFrame(frames.get(i), rgbaBuffer, opts, frameCache);
                    if (pixels == null) {
                        continue;
                    }
                    gif.analyzeFrame(pixels);
                    Log.warn("Analyzed frame %d", i);
                }
                long lastFrameAnalyzeStartNs = System.nanoTime();

                // If we have a watermarked last-frame, analyze that too
                if (frameOverlay != null) {
                    File lastFile = frames.get(frames.size()-1);
                    Bitmap lastFrame = this.bitmapLoader.decode(lastFile.getAbsolutePath(), opts, frameCache);
                    if (lastFrame == null) {
                        Log.info("Could not decode last frame %s in gif, skipping analysis");
                        // The result is marked degraded and encoding continues without analyzing
                        // the last frame.
                        Log.attach("degraded", "last-frame-failed-analysis");
                    } else {
                        lastFrame = frameOverlay.apply(context, lastFrame);
                        gif.analyzeFrame(toPixelBytes(rgbaBuffer, lastFrame));
                    }
                }
                Log.recordDuration("lastFrameAnalyzeMs", lastFrameAnalyzeStartNs);
                Log.recordDuration("gifFirstPassMs", firstPassStartNs);
            }

            // Integer division: an effective frame rate of 30 gives 33 ms. A rate of 0 throws
            // ArithmeticException.
            int progressiveDelay = 1000 / recording.getEffectiveFrameRate();
            // Add every frame to the gif

            for (int i = 0; i < frames.size(); i++) {
                File frameFile = frames.get(i);
                Bitmap frame = this.bitmapLoader.decode(frameFile.getAbsolutePath(), opts, frameCache);
                if (frame == null) {
                    Log.warn("Could not decode frame %s in gif, skipping", frameFile.getPath());
                    continue;
                }

                // Only the last frame gets the overlay and the recording's own last-frame delay
                // instead of the frame-rate delay.
                boolean isLastFrame = (i == frames.size() - 1);
                if (isLastFrame && frameOverlay != null) {
                    frame = frameOverlay.apply(context, frame);
                }

                int delay = progressiveDelay;
                if (isLastFrame) {
                    delay = recording.getLastFrameDelay();
                }
                try {
                    gif.addFrame(toPixelBytes(rgbaBuffer, frame), delay);
                    successfulFramesAdded++;
                } catch (RuntimeException e) {
                    Log.warn("Failed to add frame to gif: %s", Log.stackTrace(e));
                }
            }
        } finally {
            frameCache.release();
        }

        Log.record("failedFrames", frames.size() - successfulFramesAdded);
        boolean successful = gif.finish();
        Log.attach("success", successful);

        if (successfulFramesAdded >= 1 && successful) {
            return outFile;
        }

        return null;
    }

    @Override
    Handler createHandler() {
        return SdkUtils.newHandlerThread("GIFEncoder");
    }

    @Override
    boolean isAvailable(Context context, String recordingId, String mediaId) {
        // Reports the GIF as available only when no non-empty MP4 exists for the same ids and the
        // GIF file itself is non-empty.
        File imageOutputFile = MediaFileType.MP4.getOutputFile(context, recordingId, mediaId);
        if (imageOutputFile.exists() && imageOutputFile.length() > 0) {
            return false;
        }

        File outputFile = this.getFormat().getOutputFile(context, recordingId, mediaId);
        return outputFile.exists() && outputFile.length() > 0;
    }

    private byte[] decodeFrame(File frame, ByteBuffer rgbaBuffer, BitmapFactory.Options opts, Frame frameCache) {
        Bitmap bitmap = this.bitmapLoader.decode(frame.getAbsolutePath(), opts, frameCache);
        if (bitmap == null) {
            Log.warn("Failed to load frame %s", frame.getPath());
            return null;
        }
        return toPixelBytes(rgbaBuffer, bitmap);
    }

    private byte[] toPixelBytes(ByteBuffer rgbaBuffer, Bitmap bitmap) {
        ((Buffer) rgbaBuffer).rewind();
        bitmap.copyPixelsToBuffer(rgbaBuffer);
        // Returns the backing array itself, so the next call overwrites it. The caller must use
        // the bytes before converting another frame.
        return rgbaBuffer.array();
    }

    @Override
    MediaFileType getFormat() {
        return MediaFileType.GIF;
    }
}
