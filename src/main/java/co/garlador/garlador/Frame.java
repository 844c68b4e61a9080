package co.garlador.garlador;

import android.graphics.Bitmap;

/**
 * Holds the last decoded frame bitmap so it can be recycled when the next one comes or when done.
 */
class Frame {
    int width;
    int height;
    Bitmap bitmap;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps the bitmap, recycling the one held before.
     */
    void set(Bitmap next) {
        if (bitmap != null && bitmap != next) {
            bitmap.recycle();
        }
        bitmap = next;
        width = next.getWidth();
        height = next.getHeight();
    }

    void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
