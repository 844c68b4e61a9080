/*
 * Saves a RingBuffer as its three counters: capacity, head and size. It restores them by assigning
 * the fields directly, without calling commit(), so the saved values come back exactly. All three
 * members must be present.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer>, JsonDeserializer<RingBuffer> {
    @Override
    public JsonElement serialize(RingBuffer src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("capacity", src.capacity);
        json.addProperty("head", src.head);
        json.addProperty("size", src.size);
        return json;
    }

    @Override
    public RingBuffer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        RingBuffer ring = new RingBuffer(object.get("capacity").getAsInt());
        // Example: capacity 45, head 3 and size 45 restore a full ring whose oldest slot, per
        // slotsInOrder, is 3.
        ring.head = object.get("head").getAsInt();
        ring.size = object.get("size").getAsInt();
        return ring;
    }
}
