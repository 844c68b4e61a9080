/*
 * Runnable that asks the manager to finish recording, passing it the callback it was built with.
 */
package co.garlador.garlador;

class StopCaptureTask implements Runnable {
    private final RecordingManager manager;
    private final Runnable callback;

    StopCaptureTask(RecordingManager manager, Runnable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.finishRecording(callback);
    }
}
