/*
 * Turns a Recording into a flat JSON object and back. serialize writes the config's fields, sends
 * the overlay and overflow strategy through the Gson context, then adds the recording's own state.
 * deserialize reads the same keys to rebuild an ImmutableRecordingConfig and a Recording around
 * it. Keys that are written only sometimes (surfaceRect, lastFrameOverlay, mediaId, dateFinished)
 * are checked with has() on the way back. The other keys are required.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;

/**
 * A recording's config and state as saved by RecordingStore. "dateFinished" is present only for
 * finished recordings (SdkUtils.cleanCompletedRecordings looks for it).
 */
class RecordingSerializer implements JsonSerializer<Recording>, JsonDeserializer<Recording> {
    @Override
    public JsonElement serialize(Recording src, Type typeOfSrc, JsonSerializationContext context) {
        ImmutableRecordingConfig config = src.config;
        JsonObject json = new JsonObject();
        json.addProperty("id", config.getRecordingId());
        json.addProperty("frameRate", config.getFrameRate());
        json.addProperty("playbackFrameRate", config.getPlaybackFrameRate());
        json.addProperty("maxFrames", config.getMaxFrames());
        json.addProperty("lastFrameDelay", config.getLastFrameDelay());
        json.addProperty("peakLocation", config.getPeakLocation());
        // The rect is stored as Rect.flattenToString text, for example left 0, top 0, right 100,
        // bottom 200 becomes "0 0 100 200", which unflattenFromString reads back.
        if (config.getSurfaceRect() != null) {
            json.addProperty("surfaceRect", config.getSurfaceRect().flattenToString());
        }
        if (config.getLastFrameOverlay() != null) {
            json.add("lastFrameOverlay", context.serialize(config.getLastFrameOverlay(), FrameOverlay.class));
        }
        // Both directions use the declared type BaseOverflowStrategy, so whatever Gson does for
        // that type decides how the strategy is written and restored.
        json.add("overflowStrategy", context.serialize(config.overflowStrategy, BaseOverflowStrategy.class));
        // The "frameCount" key holds getFrameRate() and is read back with setFrameRate, so the
        // value round-trips under that key.
        json.addProperty("frameCount", src.getFrameRate());
        json.addProperty("width", src.getSurfaceWidth());
        json.addProperty("height", src.getSurfaceHeight());
        String mediaId = src.getMediaId();
        if (mediaId != null) {
            json.addProperty("mediaId", mediaId);
        }
        // The date is written with SdkUtils.formatDate but parsed with DateFormatter, so those two
        // must agree on the format.
        if (src.getFinishedAt() != null) {
            json.addProperty("dateFinished", SdkUtils.formatDate(src.getFinishedAt()));
        }
        return json;
    }

    /**
     * The config is built first because the Recording is constructed around it. The recording's
     * runtime state is then applied through setters.
     */
    @Override
    public Recording deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        Rect surfaceRect = null;
        if (object.has("surfaceRect")) {
            surfaceRect = Rect.unflattenFromString(object.get("surfaceRect").getAsString());
        }
        FrameOverlay overlay = null;
        if (object.has("lastFrameOverlay")) {
            overlay = context.deserialize(object.get("lastFrameOverlay"), FrameOverlay.class);
        }
        BaseOverflowStrategy strategy = context.deserialize(object.get("overflowStrategy"), BaseOverflowStrategy.class);
        ImmutableRecordingConfig config = new ImmutableRecordingConfig(
                object.get("id").getAsString(),
                object.get("frameRate").getAsInt(),
                object.get("playbackFrameRate").getAsInt(),
                object.get("maxFrames").getAsInt(),
                object.get("lastFrameDelay").getAsInt(),
                object.get("peakLocation").getAsDouble(),
                surfaceRect,
                overlay,
                strategy);

        Recording recording = new Recording(config, false);
        recording.setFrameRate(object.get("frameCount").getAsInt());
        recording.setSurfaceSize(object.get("width").getAsInt(), object.get("height").getAsInt());
        if (object.has("mediaId")) {
            recording.setMediaId(object.get("mediaId").getAsString());
        }
        // A date that can't be parsed is wrapped in JsonParseException naming the recording id, so
        // Gson's caller sees a single exception type. A missing key explicitly clears finishedAt.
        if (object.has("dateFinished")) {
            try {
                recording.setFinishedAt(new DateFormatter().parse(object.get("dateFinished").getAsString()));
            } catch (ParseException e) {
                throw new JsonParseException("Bad dateFinished in recording " + config.getRecordingId(), e);
            }
        } else {
            recording.setFinishedAt(null);
        }
        return recording;
    }
}
