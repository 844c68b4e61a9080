/*
 * Accepts a map of debug information; Garlador registers its ApiClient as the submitter.
 */
package co.garlador.garlador;

import java.util.Map;

interface DebugDataSubmitter {
    void submitDebugData(Map<String, Object> debugInfo);
}
