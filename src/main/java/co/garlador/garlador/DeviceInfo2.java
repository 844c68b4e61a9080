package co.garlador.garlador;

/**
 * The current analytics session.
 */
interface DeviceInfo2 {
    /** The current session id, made on first use. */
    String build();

    /** Ends the session; the next build() starts a new one. */
    void reset();
}
