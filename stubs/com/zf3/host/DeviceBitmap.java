package com.zf3.host;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stand-in for a device's bitmap memory: copyPixelsToBuffer writes ARGB_8888 pixels as R, G, B, A
 * bytes, as Android does, where Robolectric's legacy bitmap writes A, R, G, B.
 */
@Implements(Bitmap.class)
public class DeviceBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        Bitmap bitmap = realBitmap;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ByteBuffer out = (ByteBuffer) dst;
        for (int p : pixels) {
            out.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        }
    }
}
