package co.garlador.garlador;

/**
 * Finishes the active recording when it is the one named: capture stops and it is saved as done.
 */
class StopRecordingTask implements Runnable {
    private final RecordingManager manager;
    private final String recordingId;

    StopRecordingTask(RecordingManager manager, String recordingId) {
        this.manager = manager;
        this.recordingId = recordingId;
    }

    @Override
    public void run() {
        Recording recording = manager.activeRecording;
        if (recording != null && recording.getRecordingId().equals(recordingId)) {
            manager.recordingActive.set(false);
            manager.persistRecording();
        }
    }
}
