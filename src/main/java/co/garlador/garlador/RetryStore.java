package co.garlador.garlador;

// Holder for retried uploads; failed events are kept in EventManager's persisted queue instead.
class RetryStore {
}
