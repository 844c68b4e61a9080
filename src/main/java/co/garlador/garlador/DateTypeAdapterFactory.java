/*
 * Gives Gson an adapter for java.util.Date and returns null for every other type, so Gson moves on
 * to its other factories for those. Each write and read makes a new DateFormatter, because that
 * class isn't thread-safe and one adapter can serve several threads.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * java.util.Date as an ISO-8601 UTC string (see DateFormatter).
 */
class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only an exact raw type of Date matches; subclasses of Date get no adapter here.
        if (type.getRawType() != Date.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(new DateFormatter().format(value));
                }
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                // A JSON null maps to a null Date, and it must be consumed with nextNull before
                // returning.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                String text = in.nextString();
                try {
                    // parse(String) throws ParseException when no date can be read; it's rethrown
                    // as JsonSyntaxException so callers see Gson's usual parse error.
                    return new DateFormatter().parse(text);
                } catch (ParseException e) {
                    throw new JsonSyntaxException("Invalid date: " + text, e);
                }
            }
        };
    }
}
