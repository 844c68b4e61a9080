package co.garlador.garlador;

/**
 * Environment the SDK talks to; its name goes out as the Hawk ext attribute.
 */
class AuthConfig {
    private final String environment;

    AuthConfig(String environment) {
        this.environment = environment;
    }

    Object getExtra() {
        return environment;
    }
}
