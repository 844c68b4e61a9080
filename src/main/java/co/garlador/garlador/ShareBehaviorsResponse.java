/*
 * Gson target for a response whose "behaviors" array holds arbitrary objects.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class ShareBehaviorsResponse {
    @SerializedName("behaviors")
    List<Map<String, Object>> behaviors;
}
