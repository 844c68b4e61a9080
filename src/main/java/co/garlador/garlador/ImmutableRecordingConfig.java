/*
 * Holds one recording's settings in final fields that the constructor fills once, so they cannot
 * be reassigned afterwards. Callers can read the fields directly, since they are package-visible,
 * or through the matching getters, which return each field unchanged.
 */
package co.garlador.garlador;

import android.graphics.Rect;

/**
 * The settings a recording was made with; fixed for its lifetime.
 */
class ImmutableRecordingConfig {
    final String recordingId;
    final int frameRate;
    final int playbackFrameRate;
    final int maxFrames;
    final int lastFrameDelay;
    final double peakLocation;
    /** Part of the view to capture, null for the whole view. */
    final Rect surfaceRect;
    final FrameOverlay lastFrameOverlay;
    final BaseOverflowStrategy overflowStrategy;

    /**
     * Stores every argument as given, with no checks or defaults. surfaceRect keeps the caller's
     * Rect object itself, so later changes to that Rect show through this config.
     */
    ImmutableRecordingConfig(String recordingId, int frameRate, int playbackFrameRate, int maxFrames,
                             int lastFrameDelay, double peakLocation, Rect surfaceRect,
                             FrameOverlay lastFrameOverlay, BaseOverflowStrategy overflowStrategy) {
        this.recordingId = recordingId;
        this.frameRate = frameRate;
        this.playbackFrameRate = playbackFrameRate;
        this.maxFrames = maxFrames;
        this.lastFrameDelay = lastFrameDelay;
        this.peakLocation = peakLocation;
        this.surfaceRect = surfaceRect;
        this.lastFrameOverlay = lastFrameOverlay;
        this.overflowStrategy = overflowStrategy;
    }

    String getRecordingId() {
        return recordingId;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    double getPeakLocation() {
        return peakLocation;
    }

    /**
     * Hands out the stored Rect object itself rather than a copy.
     */
    Rect getSurfaceRect() {
        return surfaceRect;
    }

    FrameOverlay getLastFrameOverlay() {
        return lastFrameOverlay;
    }
}
