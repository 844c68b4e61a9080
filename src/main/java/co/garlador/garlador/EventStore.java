package co.garlador.garlador;

import android.content.Context;

/**
 * The SDK's event store; EventManager keeps the event queue file itself.
 */
class EventStore {
    static EventStore create(Context context) {
        return new EventStore();
    }
}
