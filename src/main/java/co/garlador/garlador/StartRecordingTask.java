/*
 * Runnable that, when run, calls startRecording on the given manager with the view and config it
 * was built with.
 */
package co.garlador.garlador;

import android.view.View;

class StartRecordingTask implements Runnable {
    private final RecordingManager manager;
    private final View view;
    private final RecordingConfig config;

    StartRecordingTask(RecordingManager manager, View view, RecordingConfig config) {
        this.manager = manager;
        this.view = view;
        this.config = config;
    }

    @Override
    public void run() {
        manager.startRecording(view, config);
    }
}
