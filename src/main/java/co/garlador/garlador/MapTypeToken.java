/*
 * Captures Map<String, Object> as a Gson type token for generic deserialization.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class MapTypeToken extends TypeToken<Map<String, Object>> {
}
