package co.garlador.garlador;

/**
 * Drops every queued event, in memory and on disk.
 */
class ClearQueueTask implements Runnable {
    final EventManager manager;

    ClearQueueTask(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        synchronized (EventManager.LOCK) {
            manager.queue.clear();
        }
        SdkUtils.deleteFile(manager.getQueueFile());
    }
}
