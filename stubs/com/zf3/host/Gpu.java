package com.zf3.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stand-in for the GPU, which can't be had here: the viewport is width x height, and each
 * glReadPixels reads the next frame of a picture that changes from frame to frame (frame n: the top
 * half in topColor(n), the bottom half blue). Rows come bottom-up, as OpenGL returns them.
 */
@Implements(GLES20.class)
public class Gpu extends ShadowGLES20 {
    public static volatile int width = 32;
    public static volatile int height = 24;
    private static int frames;

    /** Opaque ARGB of the top half of frame n. */
    public static int topColor(int n) {
        return 0xff000000 | ((n * 40) % 256) << 16 | (255 - (n * 40) % 256) << 8 | 0x80;
    }

    public static synchronized int framesRead() {
        return frames;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_VIEWPORT) {
            params[offset] = 0;
            params[offset + 1] = 0;
            params[offset + 2] = width;
            params[offset + 3] = height;
        }
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
        int top;
        synchronized (Gpu.class) {
            top = topColor(frames++);
        }
        ByteBuffer out = (ByteBuffer) pixels;
        for (int row = 0; row < h; row++) {
            // Row 0 is the bottom of the picture.
            int color = row < h / 2 ? 0xff0000ff : top;
            for (int col = 0; col < w; col++) {
                out.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
            }
        }
        out.rewind();
    }
}
