package co.garlador.garlador;

/**
 * Lets captures into the active recording run again, unless it is finished.
 */
class ResumeCaptureTask implements Runnable {
    private final RecordingManager manager;

    ResumeCaptureTask(RecordingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Recording recording = manager.activeRecording;
        if (recording != null && !recording.isFinished()) {
            manager.recordingActive.set(true);
        }
    }
}
