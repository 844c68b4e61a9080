package co.garlador.garlador;

import java.util.HashSet;
import java.util.Set;

class HawkInterceptorBuilder {
    private final String id;
    private final String key;
    private final Set<String> unhashedTypes = new HashSet<>();
    private Object extra;

    HawkInterceptorBuilder(String id, String key) {
        this.id = id;
        this.key = key;
    }

    /** Sent as the Hawk ext attribute (its toString()). */
    HawkInterceptorBuilder setExtra(Object extra) {
        this.extra = extra;
        return this;
    }

    /** Bodies of this "type/subtype" are signed without a payload hash. */
    void addUnhashedType(String mimeType) {
        unhashedTypes.add(mimeType);
    }

    HawkInterceptor build() {
        HawkInterceptor interceptor = new HawkInterceptor();
        interceptor.unhashedTypes.addAll(unhashedTypes);
        interceptor.authenticator = new Clock(id, key);
        interceptor.extra = extra;
        return interceptor;
    }
}
