/*
 * Writes an InstrumentedAction as a JSON object with name, kind, durationMs and attributes.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class InstrumentedActionSerializer implements JsonSerializer<InstrumentedAction> {
    @Override
    public JsonElement serialize(InstrumentedAction action, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("name", action.name);
        json.addProperty("kind", action.kind);
        json.addProperty("durationMs", action.durationMs);
        // Goes through the context so Gson writes the attribute values by its own rules and
        // registered adapters, not as one opaque string.
        json.add("attributes", context.serialize(action.attributes));
        return json;
    }
}
