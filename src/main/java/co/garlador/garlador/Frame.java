package co.garlador.garlador;

import android.graphics.Bitmap;

/**
 * Scratch space for decoding frames one after another: each decoded bitmap is recycled when the
 * next one comes. release() lets go of the last one without recycling it, since its caller may
 * still be using it.
 */
class Frame {
    final int width;
    final int height;
    private Bitmap bitmap;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void set(Bitmap next) {
        if (bitmap != null && bitmap != next) {
            bitmap.recycle();
        }
        bitmap = next;
    }

    void release() {
        bitmap = null;
    }
}
