package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures a frame of the screen and writes it as framesDir/frameNumber.png.
 */
abstract class ScreenCaptor {
    /** Capture resolution relative to the screen, e.g. 0.5 for half width and height. */
    final double scale;
    private volatile int width;
    private volatile int height;
    private volatile SurfaceSizeListener surfaceSizeListener;

    ScreenCaptor(double loadFactor) {
        this.scale = loadFactor <= 0 ? 1.0 : loadFactor;
    }

    abstract String getName();

    /**
     * Writes framesDir/frameNumber.png from the view, cropped to rect (view coordinates) when it
     * is given.
     * @return true when the frame was written
     */
    abstract boolean capture(View view, Rect rect, String framesDir, int frameNumber);

    /** Width of the frames written, 0 before the first. */
    int getWidth() {
        return width;
    }

    /** Height of the frames written, 0 before the first. */
    int getHeight() {
        return height;
    }

    /** Called before a capture is queued; captors that need the frame ahead of time ask for it. */
    void prepare() {
        // Nothing to get ready: the view is drawn when the capture runs.
    }

    void setSurfaceSizeListener(SurfaceSizeListener listener) {
        this.surfaceSizeListener = listener;
    }

    /** Called when capturing stops; captors drop what they hold for pending captures. */
    void stop() {
        // Nothing is held between captures.
    }

    /** Scaled size of a screen dimension, at least 1 pixel. */
    int scaled(int size) {
        return Math.max(1, (int) (size * scale));
    }

    /**
     * Crops the (scaled) bitmap to rect, writes it as PNG and records the frame size, telling the
     * listener when it changed.
     */
    protected boolean writeFrame(Bitmap bitmap, Rect rect, String dir, int frameNumber) {
        Bitmap frame = bitmap;
        if (rect != null) {
            Rect crop = new Rect((int) (rect.left * scale), (int) (rect.top * scale),
                    (int) (rect.right * scale), (int) (rect.bottom * scale));
            if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                Log.warn("Capture area %s is outside the %dx%d frame", rect.toShortString(),
                        bitmap.getWidth(), bitmap.getHeight());
                return false;
            }
            frame = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        }
        File file = new File(dir, frameNumber + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!frame.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                Log.warn("Failed to encode frame %s", file.getPath());
                return false;
            }
            out.flush();
        } catch (IOException e) {
            Log.warn("Failed to write frame %s: %s", file.getPath(), Log.stackTrace(e));
            return false;
        } finally {
            SdkUtils.closeQuietly(out);
            if (frame != bitmap) {
                frame.recycle();
            }
        }
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        if (frameWidth != width || frameHeight != height) {
            width = frameWidth;
            height = frameHeight;
            SurfaceSizeListener listener = surfaceSizeListener;
            if (listener != null) {
                listener.setSurfaceSize(frameWidth, frameHeight);
            }
        }
        return true;
    }
}
