package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes frame files for the encoders.
 */
class GifEncoderFactory {
    /**
     * Decodes the image file; the result is kept in frame (which recycles the one before it).
     * Returns null when the file can't be decoded.
     */
    Bitmap decode(String path, BitmapFactory.Options opts, Frame frame) {
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        frame.set(bitmap);
        return bitmap;
    }
}
