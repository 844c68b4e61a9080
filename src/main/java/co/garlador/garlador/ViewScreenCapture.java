/*
 * Captures a frame by drawing the view into a bitmap at the captor's scale, handing the bitmap to
 * writeFrame, and recycling it afterwards. A view with no size yet yields false and writes
 * nothing.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Captures a frame by drawing the view hierarchy into a bitmap.
 */
class ViewScreenCapture extends ScreenCaptor {

    ViewScreenCapture(double loadFactor) {
        super(loadFactor);
    }

    @Override
    String getName() {
        return "view";
    }

    @Override
    boolean capture(View view, Rect rect, String framesDir, int frameNumber) {
        // A view that has not been laid out reports zero size, and a bitmap cannot be created with
        // a zero dimension.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            Log.warn("View has no size yet, skipping capture");
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(scaled(view.getWidth()), scaled(view.getHeight()), Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            // The canvas uses the same scale factor as the bitmap size, so the view's full-size
            // drawing fits into the smaller bitmap.
            canvas.scale((float) scale, (float) scale);
            view.draw(canvas);
            return writeFrame(bitmap, rect, framesDir, frameNumber);
        } finally {
            // Recycling in finally frees the pixels even when writeFrame throws, so writeFrame
            // must not keep a reference to the bitmap.
            bitmap.recycle();
        }
    }
}
