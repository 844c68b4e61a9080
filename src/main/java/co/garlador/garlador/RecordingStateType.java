package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * A saved recording's state read as a plain map.
 */
final class RecordingStateType extends TypeToken<HashMap<String, Object>> {
}
