/*
 * Repeating capture loop: each run requests an asynchronous frame capture of the view, then
 * reposts itself on the recording's scheduler.
 */
package co.garlador.garlador;

import android.view.View;

class CaptureTask implements Runnable {

    private final RecordingManager manager;
    final Recording recording;
    private final View view;

    public CaptureTask(Recording recording, View view) {
        this.recording = recording;
        this.view = view;
        this.manager = DependencyManager.getInstance().getRecordingManager();
    }

    @Override
    public void run() {
        try {
            manager.captureFrameAsync(view, recording, false);
            // At 10 fps this reposts after 100 ms; a RuntimeException skips the repost, ending the
            // loop.
            recording.postDelayed(this, 1000L / recording.config.getFrameRate());
        } catch (RuntimeException e) {
            Log.reportError(e);
        }
    }
}
