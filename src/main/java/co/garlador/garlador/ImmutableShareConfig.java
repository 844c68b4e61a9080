/*
 * Carries one share's settings in private final fields. The constructor sets them and only getters
 * expose them, so the message, link, data and strategy cannot be reassigned once built.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.util.Map;

/**
 * A ShareConfig fixed for one share.
 */
class ImmutableShareConfig {
    private final String message;
    private final String fallbackImageAsset;
    private final String recordingId;
    private final Uri url;
    private final Map<String, Object> data;
    private final SharingStrategy strategy;

    /**
     * Keeps each argument as passed, without checks. The data map is the same Map object the
     * caller gave, so entries added to it elsewhere still appear through getData.
     */
    ImmutableShareConfig(String message, String fallbackImageAsset, String recordingId, Uri url,
                         Map<String, Object> data, SharingStrategy strategy) {
        this.message = message;
        this.fallbackImageAsset = fallbackImageAsset;
        this.recordingId = recordingId;
        this.url = url;
        this.data = data;
        this.strategy = strategy;
    }

    String getMessage() {
        return message;
    }

    String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    /** The fallback drawable's id; ShareConfig sets no drawable, so this is 0 (unset). */
    int getFallbackImage() {
        return 0;
    }

    String getRecordingId() {
        return recordingId;
    }

    Uri getUrl() {
        return url;
    }

    Map<String, Object> getData() {
        return data;
    }

    SharingStrategy getStrategy() {
        return strategy;
    }
}
