package co.garlador.garlador;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps events that were not delivered: appends them to the persisted queue for the next flush.
 */
class ProcessedEventsTask implements Runnable {
    final EventManager manager;
    final List<ShareRecord> events;

    ProcessedEventsTask(EventManager manager, List<ShareRecord> events) {
        this.manager = manager;
        this.events = events;
    }

    @Override
    public void run() {
        List<ShareRecord> kept = new ArrayList<>();
        // restoreQueue may give null for an empty file
        List<ShareRecord> restored = manager.restoreQueue();
        if (restored != null) {
            kept.addAll(restored);
        }
        kept.addAll(events);
        manager.saveQueue(kept);
    }
}
