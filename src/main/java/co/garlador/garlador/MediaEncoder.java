package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the frames of a recording into a media file, on its own handler thread.
 */
abstract class MediaEncoder {
    private static GifEncoder gifEncoder;
    private static PngEncoder pngEncoder;

    private Handler handler;

    abstract Handler createHandler();

    abstract boolean isAvailable(Context context, String recordingId, String mediaId);

    abstract MediaFileType getFormat();

    abstract File encode(Context context, Recording recording, List<File> frames) throws EncoderException;

    /**
     * Runs the task on this encoder's thread, after the work queued before it.
     */
    void enqueue(Runnable task) {
        Handler target;
        synchronized (this) {
            if (handler == null) {
                handler = createHandler();
            }
            target = handler;
        }
        target.post(task);
    }

    /**
     * Decode options for frames of width x height: ARGB_8888, mutable and not density-scaled.
     */
    BitmapFactory.Options createBitmapOptions(int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inMutable = true;
        opts.inScaled = false;
        return opts;
    }

    /**
     * A new list holding the shared GIF encoder (callers may add to it).
     */
    static synchronized List<MediaEncoder> getEncoders(Context context) {
        if (gifEncoder == null) {
            gifEncoder = new GifEncoder();
        }
        List<MediaEncoder> encoders = new ArrayList<>();
        encoders.add(gifEncoder);
        return encoders;
    }

    static synchronized PngEncoder getPngEncoder() {
        if (pngEncoder == null) {
            pngEncoder = new PngEncoder();
        }
        return pngEncoder;
    }
}
