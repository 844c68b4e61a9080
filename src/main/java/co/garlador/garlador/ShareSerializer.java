/*
 * Converts a Share to and from a JSON object for Gson. serialize writes the referral code as "id"
 * and the URL as a string, writes gifState only for a fallback share, and hands state, dates and
 * the data map to the context so the other registered adapters produce them. deserialize requires
 * "id" and builds the Share from url, data and the parsed referral code. It then applies each
 * optional field only when its key is present and not JSON null. present and string treat a
 * missing key and an explicit null alike.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

/**
 * Share as JSON: "id" is the referral code's text, "url" a string; dates and state go through the
 * context so the registered adapters format them.
 */
class ShareSerializer implements JsonSerializer<Share>, JsonDeserializer<Share> {
    /**
     * The data map's full generic type, handed to the context on both sides so the map is
     * converted with its type arguments and not only its raw class.
     */
    private static final Type DATA_TYPE = new MapTypeToken().getType();

    @Override
    public JsonElement serialize(Share share, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject o = new JsonObject();
        o.addProperty("id", share.getReferralCode().toString());
        // addProperty with a null value stores a JSON null, which deserialize then treats the same
        // as a missing key.
        o.addProperty("url", share.getUrl() != null ? share.getUrl().toString() : null);
        o.addProperty("baseUrl", share.getBaseUrl());
        o.addProperty("mediaId", share.getMediaId());
        // gifState is left out entirely for a non-fallback share, and deserialize marks fallback
        // only when the value is exactly "fallback".
        if (share.isFallback()) {
            o.addProperty("gifState", "fallback");
        }
        o.addProperty("isSubmitted", share.isSubmitted());
        o.add("state", context.serialize(share.getState()));
        // Passing Date.class picks the Date adapter registered with Gson, so both dates use the
        // same format that deserialize reads back.
        o.add("createdAt", context.serialize(share.getCreatedAt(), Date.class));
        o.add("updatedAt", context.serialize(share.getUpdatedAt(), Date.class));
        o.add("data", context.serialize(share.getData(), DATA_TYPE));
        return o;
    }

    @Override
    public Share deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject o = json.getAsJsonObject();
        String id = string(o, "id");
        // The id is the only required field, because the referral code is a constructor argument
        // and cannot be set afterwards.
        if (id == null) {
            throw new JsonParseException("Share without id");
        }
        String url = string(o, "url");
        Map<String, Object> data = present(o, "data") ? context.deserialize(o.get("data"), DATA_TYPE) : null;
        Share share = new Share(url != null ? Uri.parse(url) : null, data, ReferralCode.parse(id));
        // The setters run after the constructor, so any value in the JSON overrides what the
        // constructor chose.
        if (present(o, "state")) {
            share.setState(context.deserialize(o.get("state"), ShareState.class));
        }
        if (present(o, "createdAt")) {
            share.setCreatedAt(context.deserialize(o.get("createdAt"), Date.class));
        }
        if (present(o, "updatedAt")) {
            share.setUpdatedAt(context.deserialize(o.get("updatedAt"), Date.class));
        }
        // mediaId and baseUrl are set even when their keys are absent, in which case string()
        // yields null for each.
        share.setMediaId(string(o, "mediaId"));
        share.setBaseUrl(string(o, "baseUrl"));
        if (present(o, "isSubmitted")) {
            share.setSubmitted(o.get("isSubmitted").getAsBoolean());
        }
        if ("fallback".equals(string(o, "gifState"))) {
            share.markFallback();
        }
        return share;
    }

    /**
     * Missing key and explicit JSON null both count as absent.
     */
    private static boolean present(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String string(JsonObject o, String key) {
        return present(o, key) ? o.get(key).getAsString() : null;
    }
}
