/*
 * Runs in one of two modes fixed by its constructor. With a controller, it passes the record to
 * the controller's listener. With a fetch task, it hands the shares to that task's callback.
 */
package co.garlador.garlador;

import java.util.List;

/**
 * Delivers a share event to ShareController's listener, or fetched shares to a fetch's callback.
 */
class ShareCallbackTask implements Runnable {
    private final ShareController controller;
    private final ShareRecord record;
    private final ShareFetchTask task;
    private final List<Share> shares;

    ShareCallbackTask(ShareController controller, ShareRecord record) {
        this.controller = controller;
        this.record = record;
        this.task = null;
        this.shares = null;
    }

    ShareCallbackTask(ShareFetchTask task, List<Share> shares) {
        this.controller = null;
        this.record = null;
        this.task = task;
        this.shares = shares;
    }

    @Override
    public void run() {
        if (controller != null) {
            // The listener is read when the task runs, not when it is built, and a null listener
            // drops the record.
            BaseEventListener listener = controller.listener;
            if (listener != null) {
                listener.onShare(record);
            }
        } else {
            task.callback.shares(shares);
        }
    }
}
