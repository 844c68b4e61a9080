package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Decides which frames of a recording are kept once more are captured than it may hold. Frames
 * are stored as framesDir/frameNumber.png.
 */
abstract class BaseOverflowStrategy {
    final String recordingId;
    final int maxFrames;
    final transient File framesDir;
    /** Frames captured since the last reset, including those overwritten since. */
    int captured;

    BaseOverflowStrategy(Context context, String recordingId, int maxFrames) {
        this.recordingId = recordingId;
        this.maxFrames = maxFrames;
        this.framesDir = new File(SdkUtils.subDirectory(context, recordingId), "frames");
        framesDir.mkdirs();
    }

    abstract String getName();

    /**
     * @param force passed on from the capture request
     * @return the number of the frame to write next, or -1 to skip this capture
     */
    abstract int nextFrameNumber(boolean force);

    File getFramesDir() {
        // Made again if the recording's directory was removed meanwhile.
        framesDir.mkdirs();
        return framesDir;
    }

    File frameFile(int frameNumber) {
        return new File(framesDir, frameNumber + ".png");
    }

    /** The stored frame files, oldest first. */
    abstract List<File> getFrameFiles();

    int getFrameCount() {
        return getFrameFiles().size();
    }

    synchronized int getScore() {
        return captured;
    }

    synchronized void onFrameCaptured() {
        captured++;
    }

    /** Deletes every frame file and starts counting again. */
    synchronized void reset(Recording recording) {
        File[] files = framesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                SdkUtils.deleteFile(file);
            }
        }
        captured = 0;
    }

    /** Keeps only the newest {@code frame} frames. */
    abstract void update(int frame);

    /**
     * Saves a strategy with its counters; on load the context gives back its frames directory.
     */
    static class Serializer implements JsonSerializer<BaseOverflowStrategy>, JsonDeserializer<BaseOverflowStrategy> {
        private final Context context;

        Serializer(Context context) {
            this.context = context;
        }

        @Override
        public JsonElement serialize(BaseOverflowStrategy src, Type typeOfSrc, JsonSerializationContext ctx) {
            JsonObject json = new JsonObject();
            synchronized (src) {
                json.addProperty("type", src.getName());
                json.addProperty("recordingId", src.recordingId);
                json.addProperty("maxFrames", src.maxFrames);
                json.addProperty("captured", src.captured);
                if (src instanceof FixedFrameRateOverflowStrategy) {
                    json.add("ring", ctx.serialize(((FixedFrameRateOverflowStrategy) src).ring, RingBuffer.class));
                }
            }
            return json;
        }

        @Override
        public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
                throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            String type = object.get("type").getAsString();
            String recordingId = object.get("recordingId").getAsString();
            int maxFrames = object.get("maxFrames").getAsInt();
            if (!FixedFrameRateOverflowStrategy.NAME.equals(type)) {
                throw new JsonParseException("Unknown overflow strategy: " + type);
            }
            FixedFrameRateOverflowStrategy strategy = new FixedFrameRateOverflowStrategy(context, recordingId, maxFrames);
            strategy.captured = object.get("captured").getAsInt();
            if (object.has("ring")) {
                strategy.ring = ctx.deserialize(object.get("ring"), RingBuffer.class);
            }
            return strategy;
        }
    }
}
