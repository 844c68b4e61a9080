/*
 * Receives share behaviors as a list of loosely typed maps.
 */
package co.garlador.garlador;

import java.util.List;
import java.util.Map;

interface ShareBehaviorsListener {
    void onShareBehaviors(List<Map<String, Object>> behaviors);
}
