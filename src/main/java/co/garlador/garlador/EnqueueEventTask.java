/*
 * Adds one share record to the event manager when run, so the add can be posted to another thread.
 */
package co.garlador.garlador;

class EnqueueEventTask implements Runnable {
    final EventManager manager;
    final ShareRecord record;

    EnqueueEventTask(EventManager manager, ShareRecord record) {
        this.manager = manager;
        this.record = record;
    }

    @Override
    public void run() {
        manager.addEvent(record);
    }
}
