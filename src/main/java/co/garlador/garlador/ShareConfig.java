/*
 * Collects share settings through chained setters that each return this. build() then freezes them
 * into an ImmutableShareConfig and turns the JSON data string into a map on the way.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * What a share sends: the message, the fallback image asset used when there is no recording, the
 * recording, the link's path in the app, the share's data (JSON) and the strategy.
 */
public class ShareConfig {
    /**
     * Defaults are an empty message and recordingId and the MEDIA strategy. The fallback asset,
     * url and data stay null until set.
     */
    private String message = "";
    private String fallbackImageAsset;
    private String recordingId = "";
    private Uri url;
    private String dataAsJson;
    private SharingStrategy strategy = SharingStrategy.MEDIA;

    public ShareConfig() {
    }

    public ShareConfig message(String message) {
        this.message = message;
        return this;
    }

    public ShareConfig fallbackImageAsset(String fallbackImageAsset) {
        this.fallbackImageAsset = fallbackImageAsset;
        return this;
    }

    public ShareConfig recordingId(String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    public ShareConfig url(Uri url) {
        this.url = url;
        return this;
    }

    public ShareConfig dataAsJson(String dataAsJson) {
        this.dataAsJson = dataAsJson;
        return this;
    }

    public ShareConfig strategy(SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    ImmutableShareConfig build() {
        Map<String, Object> data = null;
        // A null dataAsJson, text Gson can't read as an object, and JSON that parses to null all
        // end up as an empty map, so the built config always holds a non-null data map.
        if (dataAsJson != null) {
            try {
                data = DependencyManager.getInstance().getGson().fromJson(dataAsJson, new MapTypeToken().getType());
            } catch (JsonParseException e) {
                Log.warn("Ignoring share data that is not a JSON object: %s", e.getMessage());
            }
        }
        return new ImmutableShareConfig(message, fallbackImageAsset, recordingId, url,
                data != null ? data : new HashMap<String, Object>(), strategy);
    }
}
