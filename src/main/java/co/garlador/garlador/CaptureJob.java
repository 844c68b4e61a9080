package co.garlador.garlador;

import android.view.View;

/**
 * A pooled capture of one frame, run on the manager's handler; it returns itself to the pool when
 * done.
 */
class CaptureJob implements Runnable {
    private final RecordingManager manager;
    private View view;
    private RecordingConfig config;
    private Recording recording;
    private boolean force;

    CaptureJob(RecordingManager manager) {
        this.manager = manager;
    }

    /**
     * @param recording the recording to capture into, or null to capture into the one config names
     */
    void setup(View view, RecordingConfig config, Recording recording, boolean force) {
        this.view = view;
        this.config = config;
        this.recording = recording;
        this.force = force;
    }

    @Override
    public void run() {
        Log.beginFrequentSection("capture-frame");
        try {
            if (recording != null) {
                manager.captureRecording(view, recording, force);
            } else {
                manager.captureView(view, config, force);
            }
        } catch (RuntimeException e) {
            Log.reportError(e);
        } finally {
            Log.endSection();
            view = null;
            config = null;
            recording = null;
            manager.captureQueue.offer(this);
        }
    }
}
