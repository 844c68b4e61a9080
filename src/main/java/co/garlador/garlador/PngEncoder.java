/*
 * Media encoder that turns the last captured frame of a recording into a single PNG file, applying
 * the recording's last-frame overlay, with work handled on its own handler thread named
 * PNGEncoder. It reports itself as always available.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

class PngEncoder extends MediaEncoder {
    @Override
    Handler createHandler() {
        return SdkUtils.newHandlerThread("PNGEncoder");
    }

    @Override
    boolean isAvailable(Context context, String recordingId, String mediaId) {
        return true;
    }

    @Override
    MediaFileType getFormat() {
        return MediaFileType.PNG;
    }

    @Override
    File encode(Context context, Recording recording, List<File> frames) throws EncoderException {
        // With no frames there is nothing to encode, and null is returned instead of a file.
        if (frames.isEmpty()) {
            return null;
        }
        String recordingId = recording.getRecordingId();
        String mediaId = recording.getMediaId();
        File outFile = getFormat().getOutputFile(context, recordingId, mediaId);

        // Only the final frame is used; earlier frames are ignored.
        File inFile = frames.get(frames.size() - 1);
        FrameOverlay overlay = recording.getOverlay();

        GifEncoderFactory bitmapDecoder = DependencyManager.getInstance().getGifEncoderFactory();

        Bitmap bitmap;

        // The scratch Frame passed to the decoder is released in finally, so it is freed even when
        // decode throws.
        Frame dstFrame = new Frame(0, 0);
        try {
            bitmap = bitmapDecoder.decode(inFile.getAbsolutePath(), null, dstFrame);
        } finally {
            dstFrame.release();
        }

        if (bitmap == null) {
            throw new EncoderException("Failed to read bitmap");
        }

        // Overlay
        if (overlay != null) {
            bitmap = overlay.apply(context, bitmap);
        }

        FileOutputStream fos = null;
        // A false return from compress and an IOException both become EncoderException, and the
        // stream is closed on every path.
        try {
            fos = new FileOutputStream(outFile);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, fos)) {
                throw new EncoderException("Failed to compress bitmap");
            }
        } catch (IOException e) {
            throw new EncoderException("Failed to write bitmap", e);
        } finally {
            SdkUtils.closeQuietly(fos);
        }

        return outFile;
    }
}
