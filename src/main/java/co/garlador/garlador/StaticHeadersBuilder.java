/*
 * Collects headers in insertion order, and a repeated name keeps its last value. build hands over
 * a copy, so headers added later do not reach an interceptor that was already built.
 */
package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

class StaticHeadersBuilder {
    private final Map<String, String> headers = new LinkedHashMap<>();

    StaticHeadersBuilder addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    StaticHeadersInterceptor build() {
        return new StaticHeadersInterceptor(new LinkedHashMap<>(headers));
    }
}
