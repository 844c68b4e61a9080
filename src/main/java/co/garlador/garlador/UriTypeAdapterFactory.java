/*
 * Gson factory that supplies an adapter only for Uri and its subclasses. The adapter writes the
 * Uri's string form, parses it back with Uri.parse, and maps JSON null to null in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * android.net.Uri (and its subclasses) as its string form.
 */
class UriTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so Gson moves on to the
        // next factory.
        if (!Uri.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Uri>() {
            @Override
            public void write(JsonWriter out, Uri value) throws IOException {
                // A null Uri is written as JSON null and not as the text "null".
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.toString());
                }
            }

            @Override
            public Uri read(JsonReader in) throws IOException {
                // The null token has to be consumed with nextNull, or the reader stays on it and
                // the next read fails.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return Uri.parse(in.nextString());
            }
        };
    }
}
