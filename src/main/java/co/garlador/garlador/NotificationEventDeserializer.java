/*
 * Turns one JSON notification into an event object. It reads type, shareId, path and data,
 * flattens data to a string, then picks the subclass by matching type against each subclass's TYPE
 * constant.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Picks the event class by "type"; unknown types give null. "data" may come as a JSON string or
 * as an object, and is kept as a JSON string.
 */
class NotificationEventDeserializer implements JsonDeserializer<NotificationEvent> {
    @Override
    public NotificationEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A JSON array, primitive or null gives null rather than an error.
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject o = json.getAsJsonObject();
        String type = string(o, "type");
        String shareId = string(o, "shareId");
        String path = string(o, "path");
        JsonElement dataElement = o.get("data");
        String data = null;
        // A JSON string keeps its text, so "abc" gives abc. An object, array, number or boolean
        // becomes its JSON text, so {"a":1} gives {"a":1}.
        if (dataElement != null && !dataElement.isJsonNull()) {
            data = dataElement.isJsonPrimitive() && dataElement.getAsJsonPrimitive().isString()
                    ? dataElement.getAsString() : dataElement.toString();
        }
        // A missing type is null and matches neither constant, so it also ends in null.
        if (ReceivedShareOpenedEvent.TYPE.equals(type)) {
            return new ReceivedShareOpenedEvent(shareId, path, data);
        } else if (SentShareOpenedEvent.TYPE.equals(type)) {
            return new SentShareOpenedEvent(shareId, path, data);
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or JSON null gives null. Numbers and booleans come back as their text, so
        // 42 gives "42".
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
