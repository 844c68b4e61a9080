/*
 * Coordinates recordings for the SDK: picks or restores the active recording, starts and stops its
 * capture loop, and hands individual frame captures to a background handler thread named
 * Recording. Capture requests draw a reusable CaptureJob from a three-slot pool and are dropped
 * when the pool is empty, which caps how many captures can be pending. The recordingActive flag
 * gates periodic captures, and the in-memory activeRecording is saved to or loaded from the
 * RecordingStore when it is replaced, finished or not in memory. Capturing is done by one
 * process-wide ScreenCaptor chosen by initCaptureMethod.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
Manages recordings and schedules frame captures
 */
class RecordingManager {

    /**
     * Methods copy it into a local before use, so each works on one consistent value even if
     * another thread replaces it.
     */
    volatile Recording activeRecording;
    /**
     * Shared by every recording; set by initCaptureMethod or lazily by getCaptureMethod.
     */
    protected static ScreenCaptor captureMethodImpl;

    final RecordingStore store;
    private EventManager eventManager;
    private AnalyticsSession analyticsSession;
    private final AtomicBoolean keepingCompleted = new AtomicBoolean(false);

    /**
     * Pool of reusable capture jobs; its capacity of 3 caps the captures pending at once, and poll
     * returning null is reported as rate-limited.
     */
    final ArrayBlockingQueue<CaptureJob> captureQueue = new ArrayBlockingQueue<>(3);
    private final Context context;

    /**
     * Cleared before stop and resume tasks are posted, so captureFrameAsync turns requests away at
     * once; set only after a recording's capture loop has started.
     */
    final AtomicBoolean recordingActive = new AtomicBoolean(false);

    // Handler for the recording functions
    private Handler handler = SdkUtils.newHandlerThread("Recording");
    private volatile RecordingConfig recordingConfig = new RecordingConfig();

    public RecordingManager(Context context) {
        DependencyManager dependencies = DependencyManager.getInstance();

        this.context = context.getApplicationContext();
        this.store = dependencies.getRecordingStore();
        this.eventManager = dependencies.getEventManager();
        this.analyticsSession = dependencies.getAnalyticsSession();

        fillQueue();
    }

    /**
     * offer returns false once all 3 slots are filled, ending the loop; on a partly used pool this
     * tops it back up with new jobs.
     */
    private void fillQueue() {
        // fill queue
        boolean success;
        do {
            success = captureQueue.offer(new CaptureJob(this));
        } while (success);
    }

    /*
    Await any queued encode operations
     */
    final void awaitEncoders() {
        // Includes the PNG encoder when one exists, so it is waited on too.
        List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
        PngEncoder pngEncoder = MediaEncoder.getPngEncoder();
        if (pngEncoder != null) {
            encoders.add(pngEncoder);
        }
        // Each encoder is given the same counting runnable and the latch needs one count per
        // encoder; the wait gives up after 20 seconds and only logs a warning.
        final CountDownLatch latch = new CountDownLatch(encoders.size());
        CountDownRunnable onEncoderFinished = new CountDownRunnable(latch);
        for (MediaEncoder encoder : encoders) {
            encoder.enqueue(onEncoderFinished);
        }
        try {
            boolean completed = latch.await(20L, TimeUnit.SECONDS);
            if (!completed) {
                Log.warn("Timed out while waiting for encoders to finish");
            }
        } catch (InterruptedException e) {
            Log.error(e);
        }
    }

    static ScreenCaptor getCaptureMethod() {
        // Without an earlier initCaptureMethod call, the view-based captor with load factor 0.0 is
        // created on first use.
        if (captureMethodImpl == null) {
            captureMethodImpl = new ViewScreenCapture(0.0);
        }

        return captureMethodImpl;
    }

    /**
     * Unlike startRecording, a recording found or created here does not become the active one.
     */
    Recording findOrCreate(RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }

        Recording recording = findRecording(config.getRecordingId());

        if (recording != null) {
            return recording;
        }

        recording = config.createRecording(context);
        Log.attach("recordingSource", "new");
        return recording;
    }

    /**
     * Reuse order: first the in-memory recording with this id if not finished, then a stored
     * one if not finished, otherwise a new one. A finished recording is deleted.
     */
    Recording startRecording(RecordingConfig config) {
        Recording activeRecording = this.activeRecording;

        if (activeRecording != null) {
            if (activeRecording.matches(config)) {
                if (activeRecording.isFinished()) {
                    activeRecording.stopCapturing();
                    Log.attach("existingRecording", "in-memory-finished");
                    store.delete(activeRecording);
                } else {
                    Log.attach("recordingSource", "in-memory");
                    return activeRecording;
                }
            } else {
                Log.attach("existingRecording", "in-memory-different");
                activeRecording.stopCapturing();
                // The replaced recording is saved unless it is finished and completed recordings
                // are not kept: an unfinished one is always saved, a finished one only with
                // keepingCompleted true.
                boolean persist = !activeRecording.isFinished() || keepingCompleted.get();
                Log.attach("persist", persist);
                if (persist) {
                    store.save(activeRecording);
                }
            }
        }

        // A null config means the empty id, matching the null-id handling elsewhere in this class.
        String recordingId = "";
        if (config != null) {
            recordingId = config.getRecordingId();
        }

        Recording subject = store.load(recordingId);
        if (subject != null) {
            if (!subject.isFinished()) {
                Log.attach("recordingSource", "restored");
                this.activeRecording = subject;
                return subject;
            } else {
                Log.attach("existingRecording", "restored-finished");
                store.delete(subject);
            }
        }

        // The caller's config is combined with the manager-wide default before a new recording is
        // made.
        config = recordingConfig.merge(config);
        subject = config.createRecording(context);
        Log.attach("recordingSource", "new");

        this.activeRecording = subject;
        return subject;
    }

    void resumeCapture() {
        // Periodic captures are refused from now on; the resume itself runs later as a task on the
        // handler thread.
        recordingActive.set(false);
        postToHandler(new ResumeCaptureTask(this));
    }

    void stopCaptureAsync() {
        stopCapture(null);
    }

    void setRecordingConfig(RecordingConfig recordingConfig) {
        // Null resets to a default RecordingConfig, so recordingConfig is never null.
        if (recordingConfig == null) {
            this.recordingConfig = new RecordingConfig();
        } else {
            this.recordingConfig = recordingConfig;
        }
    }

    PreviewData getPreviewData(String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        Recording recording = findRecording(recordingId);
        Log.attach("recording", recording);

        if (recording == null) {
            return null;
        }

        return buildPreviewData(recording);
    }

    RecordingConfig getRecordingConfig() {
        return recordingConfig;
    }

    /**
     * Ignored unless capture is active and a recording exists.
     */
    void setCaptureFrame(int frame) {
        Recording recording = this.activeRecording;
        if (recordingActive.get() && recording != null) {
            recording.getOverflowStrategy().update(frame);
        }
    }

    public boolean isKeepingCompleted() {
        return keepingCompleted.get();
    }

    /**
     * Looks up the recording with this id, or creates one without making it active, and returns
     * its current measured rate.
     */
    public int getFrameRate(String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        RecordingConfig config = new RecordingConfig().id(recordingId);
        return findOrCreate(config).getFrameRate();
    }

    /**
     * Checks the in-memory active recording first, then the store; a finished recording is
     * returned too.
     */
    Recording findRecording(String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }
        Recording subject = this.activeRecording;

        if (subject != null && subject.getRecordingId().equals(recordingId)) {
            Log.attach("recordingSource", "in-memory");
            return subject;
        }

        subject = store.load(recordingId);
        if (subject != null) {
            Log.attach("recordingSource", "disk");
            return subject;
        } else {
            return null;
        }
    }

    /**
     * A null config falls back to the manager-wide default; the recording itself starts later on
     * the handler thread.
     */
    void startCaptureForView(final View rootView, RecordingConfig recordingConfig) {
        if (recordingConfig == null) {
            recordingConfig = this.recordingConfig;
        }
        postToHandler(new StartRecordingTask(this, rootView, recordingConfig));
    }

    /**
     * Unlike captureFrameAsync this ignores recordingActive and gives the job a config instead of
     * a recording.
     */
    void captureViewAsync(View view, RecordingConfig config, boolean force) {
        CaptureJob subject = captureQueue.poll();
        if (subject == null) {
            Log.attach("outcome", "rate-limited");
            return;
        }
        captureMethodImpl.prepare();
        subject.setup(view, config, null, force);
        postToHandler(subject);
    }

    public void setKeepingCompleted(boolean keepCompleted) {
        keepingCompleted.set(keepCompleted);
    }

    /**
     * Does nothing if the active recording already has this id and capture is active. Otherwise
     * completed recordings are cleaned unless being kept, the recording is chosen as in
     * startRecording(config), its capture loop is started, and only then is capture marked active.
     */
    void startRecording(final View view, final RecordingConfig config) {
        Log.beginSection("recording-start.async");
        try {
            Recording activeRecording = this.activeRecording;
            if (activeRecording != null && activeRecording.matches(config) && recordingActive.get()) {
                Log.attach("alreadyRecording", true);
                return;
            }

            boolean keepCompleted = keepingCompleted.get();
            Log.attach("keepCompleted", keepCompleted);

            if (!keepCompleted) {
                SdkUtils.cleanCompletedRecordings(context);
            }

            Recording recording = startRecording(config);
            Log.attach("recording", recording);

            recording.startCapturing(view);
            recordingActive.set(true);
            // Reset mediaId
            recording.clearMediaId();
        } finally {
            Log.endSection();
        }
    }

    /**
     * Capture a frame of the root view of a surface. Note that the view should belong to an active
     * recording.
     * @param view the view hierarchy of a Surface
     */
    void captureFrameAsync(View view, Recording recording, boolean force) {
        // Called by CaptureTask on each tick; requests are dropped while capture is inactive or
        // when all pooled jobs are in use.
        Log.beginFrequentSection("capture-frame-scheduled");

        try {
            if (!recordingActive.get()) {
                Log.attach("outcome", "not-recording");
                return;
            }

            CaptureJob subject = captureQueue.poll();
            if (subject != null) {
                captureMethodImpl.prepare();
                subject.setup(view, null, recording, force);
                postToHandler(subject);
            } else {
                Log.attach("outcome", "rate-limited");
            }
        } finally {
            Log.endSection();
        }
    }

    void persistRecording() {
        Recording recording = this.activeRecording;

        if (recording == null) {
            return;
        }
        // finish stops capturing and stamps finishedAt, so the saved copy is treated as finished.
        recording.finish();
        store.save(recording);
    }

    /**
     * Stop the recording identified by recordingId
     * @param recordingId the recording to stop, null is treated as the empty id
     */
    public void stopRecording(String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        postToHandler(new StopRecordingTask(this, recordingId));
    }

    /**
     * The flag is cleared before posting, so captureFrameAsync rejects frames even before
     * StopCaptureTask runs on the handler thread.
     */
    void stopCapture(Runnable callback) {
        recordingActive.set(false);
        postToHandler(new StopCaptureTask(this, callback));
    }

    void postToHandler(Runnable event) {
        handler.post(event);
    }

    void captureView(View rootView, RecordingConfig config, boolean isForced) {
        Recording recording = startRecording(config);
        captureRecording(rootView, recording, isForced);
    }

    /**
     * Capturing consumes the pending media id: it is read and cleared, and when it was set the
     * output files of every MediaFileType for that id are deleted.
     */
    void captureRecording(View view, Recording recording, boolean isForced) {
        recording.capture(view, isForced);
        final String mediaId = recording.getMediaId();
        recording.clearMediaId();

        if (mediaId == null) {
            // No media, return
            return;
        }

        // Remove the existing media files for this media id, if any
        for (MediaFileType type : MediaFileType.values()) {
            File file = type.getOutputFile(context, recording.getRecordingId(), mediaId);
            boolean deleted = SdkUtils.deleteFile(file);

            if (!deleted) {
                Log.warn("Unable to delete %s file for recording. Share media may be stale. " +
                                "File path: %s",
                        type.extension, file.getAbsolutePath());
            }
        }
    }

    /**
     * The callback runs in finally, so it fires even when there is no active recording or saving
     * throws; the pool is refilled after the save.
     */
    public void finishRecording(Runnable callback) {
        try {
            Recording recording = this.activeRecording;
            if (recording == null) {
                return;
            }
            recording.stopCapturing();
            store.save(recording);
            fillQueue();
        } finally {
            if (callback != null) {
                callback.run();
            }
        }
    }

    PreviewData buildPreviewData(Recording recording) {
        PreviewData result = PreviewData.create(context, recording);
        // Each preview request also queues an attribution event tagged with the analytics session
        // id.
        AttributionEvent attrEvent = AttributionEvent.create(analyticsSession.getId());
        eventManager.enqueue(attrEvent);
        return result;
    }

    static void initCaptureMethod(Garlador.CaptureMethod captureMethod, double loadFactor) {
        // Below API 18 the view-based captor is used whatever method was asked for; an unmatched
        // method leaves the current captor unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            captureMethodImpl = new ViewScreenCapture(loadFactor);
            return;
        }
        switch (captureMethod) {
            case VIEW:
                captureMethodImpl = new ViewScreenCapture(loadFactor);
                break;
            case OPENGLES2:
                captureMethodImpl = new OpenGLScreenCapture(2, loadFactor);
                break;
            case OPENGLES3:
                captureMethodImpl = new OpenGLScreenCapture(3, loadFactor);
                break;
            default:
                break;
        }
    }
}
