package co.garlador.garlador;

import java.util.Map;

/**
 * A closed, sampled log section or span, sent with the event metrics.
 */
class InstrumentedAction {
    final String name;
    final long durationMs;
    final Map<String, Object> attributes;
    final String kind;

    InstrumentedAction(String name, long durationMs, Map<String, Object> attributes, String kind) {
        this.name = name;
        this.durationMs = durationMs;
        this.attributes = attributes;
        this.kind = kind;
    }
}
