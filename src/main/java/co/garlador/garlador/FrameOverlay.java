/*
 * Draws an image asset onto a frame and stores its settings for debug reports and JSON. apply
 * reads and decodes the asset on every call, scales it to widthFraction of the frame's width while
 * keeping its aspect ratio, and draws it flush into the bottom-right corner of a copy. The
 * Serializer writes the asset path and fraction under the keys asset and widthFraction and reads
 * them back. writeState and appendState report the same two values under prefix.lastFrameOverlay.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * An image asset (e.g. a watermark) drawn onto the last frame of a recording, in the bottom-right
 * corner, widthFraction of the frame's width wide.
 */
class FrameOverlay implements Describable {
    final String assetPath;
    final float widthFraction;

    FrameOverlay(String assetPath, float widthFraction) {
        this.assetPath = assetPath;
        this.widthFraction = widthFraction;
    }

    /**
     * A mutable copy of the frame with the asset drawn on it; the frame itself when the asset
     * can't be read.
     */
    Bitmap apply(Context context, Bitmap frame) {
        Bitmap overlay;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            overlay = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.warn("Unable to read overlay asset %s: %s", assetPath, e.getMessage());
            // An unreadable asset leaves the frame as it was, so the caller gets back the very
            // bitmap it passed in.
            return frame;
        } finally {
            SdkUtils.closeQuietly(in);
        }
        // decodeStream returns null instead of throwing for data it can't decode, which needs its
        // own check.
        if (overlay == null) {
            Log.warn("Unable to decode overlay asset %s", assetPath);
            return frame;
        }

        // Drawing on a mutable ARGB_8888 copy leaves the caller's frame unchanged, even when that
        // frame is immutable.
        Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int overlayWidth = Math.round(width * widthFraction);
        // Height follows the asset's aspect ratio: a 1080-wide frame with fraction 0.2 gives a
        // width of 216, and a 400x100 asset becomes 216x54.
        int overlayHeight = Math.round((float) overlay.getHeight() * overlayWidth / overlay.getWidth());
        // The target ends at the frame's right and bottom edges, so the overlay touches both.
        Rect target = new Rect(width - overlayWidth, height - overlayHeight, width, height);
        new Canvas(result).drawBitmap(overlay, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The decoded asset is needed only for this one draw, so it is recycled at once.
        overlay.recycle();
        return result;
    }

    @Override
    public void writeState(JsonObject writer, String prefix) {
        writer.addProperty(prefix + ".lastFrameOverlay.asset", assetPath);
        writer.addProperty(prefix + ".lastFrameOverlay.widthFraction", widthFraction);
    }

    @Override
    public void appendState(StringBuilder writer, String prefix) {
        writer.append(prefix).append(".lastFrameOverlay.asset=");
        StateFormat.appendText(writer, assetPath);
        writer.append(" ").append(prefix).append(".lastFrameOverlay.widthFraction=");
        StateFormat.appendNumber(writer, widthFraction);
    }

    static class Serializer implements JsonSerializer<FrameOverlay>, JsonDeserializer<FrameOverlay> {
        @Override
        public JsonElement serialize(FrameOverlay src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("asset", src.assetPath);
            json.addProperty("widthFraction", src.widthFraction);
            return json;
        }

        @Override
        public FrameOverlay deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            // Both keys are required: a missing one makes get return null, and the following getAs
            // call throws a NullPointerException.
            return new FrameOverlay(object.get("asset").getAsString(), object.get("widthFraction").getAsFloat());
        }
    }
}
