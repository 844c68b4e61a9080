package co.garlador.garlador;

/**
 * Told about every share event that ShareController queues.
 */
interface BaseEventListener {
    void onShare(ShareRecord record);
}
