package co.garlador.garlador;

interface LookupDurations {
    /** Nanoseconds the last lookup of hostname took, 0 when none is recorded; read once. */
    long takeLookupDuration(String hostname);
}
