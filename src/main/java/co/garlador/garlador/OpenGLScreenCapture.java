package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Captures frames of an OpenGL ES surface. prepare() or capture() asks for a frame; the GL thread
 * reads the next rendered frame in {@link #onRenderComplete()} and hands it to the capture, which
 * waits for it on its own thread.
 */
class OpenGLScreenCapture extends ScreenCaptor {
    private static final long FRAME_TIMEOUT_MS = 1000L;

    private final int glVersion;

    /** Guards requested, frame and generation. */
    private final Object lock = new Object();
    private boolean requested;
    private Bitmap frame;
    /** Moved on by stop(), so a frame being read while capturing stops is dropped. */
    private int generation;

    // Used on the GL thread only.
    private final int[] viewport = new int[4];
    private ByteBuffer pixels;

    OpenGLScreenCapture(int glVersion, double loadFactor) {
        super(loadFactor);
        this.glVersion = glVersion;
    }

    @Override
    String getName() {
        return "opengles" + glVersion;
    }

    @Override
    void prepare() {
        synchronized (lock) {
            requested = true;
        }
    }

    /**
     * Called on the GL thread after each rendered frame; reads it when a frame was asked for.
     */
    void onRenderComplete() {
        int readGeneration;
        synchronized (lock) {
            if (!requested) {
                return;
            }
            requested = false;
            readGeneration = generation;
        }
        Bitmap bitmap = readFrame();
        if (bitmap == null) {
            return;
        }
        synchronized (lock) {
            if (readGeneration != generation) {
                bitmap.recycle();
                return;
            }
            if (frame != null) {
                frame.recycle();
            }
            frame = bitmap;
            lock.notifyAll();
        }
    }

    /**
     * Reads the viewport's pixels into a bitmap, top row first, scaled (nearest neighbour).
     */
    private Bitmap readFrame() {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int w = viewport[2];
        int h = viewport[3];
        if (w <= 0 || h <= 0) {
            Log.warn("GL viewport has no size, skipping frame");
            return null;
        }
        if (pixels == null || pixels.capacity() < w * h * 4) {
            pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        }
        pixels.clear();
        GLES20.glReadPixels(viewport[0], viewport[1], w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

        int outWidth = scaled(w);
        int outHeight = scaled(h);
        int[] colors = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            // GL rows run bottom to top.
            int row = h - 1 - (int) ((long) y * h / outHeight);
            for (int x = 0; x < outWidth; x++) {
                int i = (row * w + (int) ((long) x * w / outWidth)) * 4;
                // The screen is opaque whatever alpha the framebuffer holds.
                colors[y * outWidth + x] = 0xFF000000
                        | (pixels.get(i) & 0xFF) << 16
                        | (pixels.get(i + 1) & 0xFF) << 8
                        | (pixels.get(i + 2) & 0xFF);
            }
        }
        return Bitmap.createBitmap(colors, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    @Override
    boolean capture(View view, Rect rect, String framesDir, int frameNumber) {
        Bitmap bitmap;
        synchronized (lock) {
            if (frame == null) {
                requested = true;
            }
            long deadline = System.nanoTime() + FRAME_TIMEOUT_MS * 1_000_000L;
            try {
                while (frame == null) {
                    long waitMs = (deadline - System.nanoTime()) / 1_000_000L;
                    if (waitMs <= 0) {
                        break;
                    }
                    lock.wait(waitMs);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            bitmap = frame;
            frame = null;
            if (bitmap == null) {
                requested = false;
            }
        }
        if (bitmap == null) {
            Log.warn("No frame was rendered within %d ms, skipping capture", FRAME_TIMEOUT_MS);
            return false;
        }
        try {
            return writeFrame(bitmap, rect, framesDir, frameNumber);
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    void stop() {
        synchronized (lock) {
            requested = false;
            generation++;
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
        }
    }
}
