package co.garlador.garlador;

import android.content.Context;

/**
 * Settings for a recording: its id, capture and playback frame rates, how many frames it keeps
 * and how long the last frame shows (ms, 0 = one frame's time). Values left unset take the
 * defaults, or those of the config this one is merged onto.
 */
public class RecordingConfig {
    private String id;
    private Integer frameRate;
    private Integer playbackFrameRate;
    private Integer maxFrames;
    private Integer lastFrameDelay;

    public RecordingConfig() {
    }

    public RecordingConfig id(String id) {
        this.id = id;
        return this;
    }

    public RecordingConfig frameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public RecordingConfig playbackFrameRate(int playbackFrameRate) {
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    public RecordingConfig maxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
        return this;
    }

    public RecordingConfig lastFrameDelay(int lastFrameDelay) {
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    String getRecordingId() {
        return id != null ? id : "";
    }

    /**
     * A new config with this one's values, overridden by those set on other (which may be null).
     */
    RecordingConfig merge(RecordingConfig other) {
        RecordingConfig merged = new RecordingConfig();
        merged.id = id;
        merged.frameRate = frameRate;
        merged.playbackFrameRate = playbackFrameRate;
        merged.maxFrames = maxFrames;
        merged.lastFrameDelay = lastFrameDelay;
        if (other != null) {
            if (other.id != null) merged.id = other.id;
            if (other.frameRate != null) merged.frameRate = other.frameRate;
            if (other.playbackFrameRate != null) merged.playbackFrameRate = other.playbackFrameRate;
            if (other.maxFrames != null) merged.maxFrames = other.maxFrames;
            if (other.lastFrameDelay != null) merged.lastFrameDelay = other.lastFrameDelay;
        }
        return merged;
    }

    Recording createRecording(Context context) {
        String recordingId = getRecordingId();
        int frames = valueOr(maxFrames, 45);
        return new Recording(new ImmutableRecordingConfig(recordingId, valueOr(frameRate, 15),
                valueOr(playbackFrameRate, 15), frames, valueOr(lastFrameDelay, 0), 1.0, null, null,
                new FixedFrameRateOverflowStrategy(context, recordingId, frames)));
    }

    private static int valueOr(Integer value, int fallback) {
        return value != null ? value : fallback;
    }
}
