package co.garlador.garlador;

interface EventScheduler {
    /** Sends the queued events after delayMs. */
    void schedule(long delayMs);

    /** Sends the queued events now. */
    void trigger();
}
