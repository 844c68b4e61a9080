package co.garlador.garlador;

/**
 * The current analytics session.
 */
interface AnalyticsSession {
    /** The current session id, made on first use. */
    String getId();

    /** Ends the session; the next build() starts a new one. */
    void reset();
}
