/*
 * Holds the state of one screen recording: its fixed config, an overflow strategy that numbers and
 * stores frames, the captor that grabs them, the measured frame rate, the surface size and a media
 * id. startCapturing posts a CaptureTask to a shared scheduler thread, which goes through the
 * recording manager and ends up in capture; stopCapturing or finish removes those tasks. The frame
 * rates derived here feed the last-frame delay and the state dumps in writeState and appendState.
 * Fields marked transient are skipped when Gson persists the recording, so the captor has to be
 * reattached after loading.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
Represents an in-progress recording of a section on screen
 */
class Recording implements Describable, SurfaceSizeListener {
    /**
     * Guards only mediaId; the other fields are read and written without it.
     */
    private final transient Object lock = new Object();

    final ImmutableRecordingConfig config;

    /**
     * Taken from config.overflowStrategy; it chooses frame numbers, owns the frames directory and
     * keeps the frame count and score.
     */
    private final BaseOverflowStrategy overflowStrategy;
    private final transient FrameRateEstimator frameRateEstimator;

    private transient ScreenCaptor captor;
    private Date finishedAt;

    /**
     * Measured capture rate; starts at the configured target and is replaced by estimates in
     * capture or by setFrameRate.
     */
    private int frameRate;
    private int surfaceWidth;
    private int surfaceHeight;
    private String mediaId;

    /**
     * Static, so one handler thread serves every Recording; each instance's tasks are posted with
     * the instance as token, so stopCapturing removes only its own.
     */
    private static final transient Handler handler = SdkUtils.newHandlerThread("CaptureScheduler");

    Recording(ImmutableRecordingConfig config) {
        this(config, true);
    }

    /**
     * With fill false the reset step is skipped, so the overflow strategy is not reset for this
     * recording. The captor is registered as size listener before its current size is copied, so
     * later size changes arrive through setSurfaceSize.
     */
    Recording(ImmutableRecordingConfig config, boolean fill) {
        this.config = config;
        this.frameRate = config.getFrameRate();
        frameRateEstimator = new FrameRateEstimator(config.getMaxFrames());
        this.overflowStrategy = config.overflowStrategy;

        setCaptor(RecordingManager.getCaptureMethod());
        setSurfaceSize(captor.getWidth(), captor.getHeight());

        if (fill) {
            reset();
        }
    }

    /*
     Reset Recording to pristine state
     */
    private void reset() {
        finishedAt = null;
        overflowStrategy.reset(this);
    }

    private void markFinished() {
        finishedAt = new Date();
    }

    /**
     * Ratio of measured to target capture rate: measuring 15 fps against a target of 30 gives 0.5,
     * which then scales the playback rate in computeFrameRate.
     */
    private double computeCaptureAdjustment() {
        double frameRate = getFrameRate();
        double targetFrameRate = getTargetFrameRate();
        return frameRate / targetFrameRate;
    }

    /*
    Capture frames of the specified view at the configured frame rate
     */
    public void startCapturing(final View view) {
        // A zero delay runs the first capture as soon as the scheduler thread is free; each
        // CaptureTask then reposts itself.
        postDelayed(new CaptureTask(this, view), 0L);
    }

    /*
    Capture a single frame unless the overflow strategy skips it; force is passed on to the strategy
     */
    public void capture(View v, boolean force) {
        Log.attach("recording", this);
        // The strategy returns a negative number when this frame is to be skipped; otherwise the
        // number is handed to the captor together with the frames directory.
        final int frameNumber = overflowStrategy.nextFrameNumber(force);
        if (frameNumber < 0) {
            // Nothing to do
            return;
        }
        boolean success = captor.capture(v, config.getSurfaceRect(), overflowStrategy.getFramesDir().getAbsolutePath(), frameNumber);
        Log.attach("captor", captor.getName());
        Log.attach("success", success);
        Log.attach("frameNumber", frameNumber);
        // Only a successful capture is counted by the strategy and can update the measured rate.
        if (success) {
            // Successfully saved frame
            overflowStrategy.onFrameCaptured();
            // Fixed-rate strategies keep frameRate at the target rate; other strategies adopt the
            // estimate, ignoring results of 0 or below.
            if (!(overflowStrategy instanceof FixedFrameRateOverflowStrategy)) {
                int newFrameRate = frameRateEstimator.estimate();
                if (newFrameRate > 0) {
                    frameRate = newFrameRate;
                }
            }
        }
    }

    public int getMaxFrames() {
        return config.getMaxFrames();
    }

    public double getPeakLocation() {
        return config.getPeakLocation();
    }

    /**
     * Unless the timeout elapses first, the returned list also holds frames whose capture was
     * queued before this call.
     */
    public List<File> awaitAndGetFrames(long frameEncoderTimeoutMs) {
        awaitCaptures(frameEncoderTimeoutMs);
        return overflowStrategy.getFrameFiles();
    }

    /**
     * Wait for all queued captures to finish
     * @param timeoutMs How long to wait, at most, in ms
     */
    void awaitCaptures(long timeoutMs) {
        // The latch callback is posted to the recording manager's handler behind any capture jobs
        // already queued there, and a handler runs posted tasks one at a time in order, so the
        // count drops only after those jobs have run. A timeout is logged and an interrupt just
        // ends the wait.
        final CountDownLatch allCapturesCompleted = new CountDownLatch(1);
        CountDownRunnable callback = new CountDownRunnable(allCapturesCompleted);
        DependencyManager.getInstance().getRecordingManager().postToHandler(callback);
        try {
            boolean completed = allCapturesCompleted.await(timeoutMs, TimeUnit.MILLISECONDS);
            if (!completed) {
                Log.warn("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException e) {
            // Ignored
        }
    }

    public int getScore() {
        return overflowStrategy.getScore();
    }

    public BaseOverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getTargetFrameRate() {
        return config.getFrameRate();
    }

    public int getFrames() {
        return overflowStrategy.getFrameCount();
    }

    /**
     * Equality and hashCode both use only the recording id, so a recording loaded from disk equals
     * the in-memory one with the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Recording recording = (Recording) o;

        if (!getRecordingId().equals(recording.getRecordingId())) {
            return false;
        }

        return true;
    }

    public String getRecordingId() {
        return config.getRecordingId();
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public Rect getSurfaceRect() {
        return config.getSurfaceRect();
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getEffectiveFrameRate() {
        return computeFrameRate(computeCaptureAdjustment());
    }

    public boolean isFinished() {
        return finishedAt != null;
    }

    Date getFinishedAt() {
        return finishedAt;
    }

    /**
     * finishedAt is set only here or through setFinishedAt, after capture stops.
     */
    public void finish() {
        // stopCapturing runs first, so pending CaptureTasks are removed before the finish time is
        // stamped.
        stopCapturing();
        markFinished();
    }

    /*
    Stop scheduling and capturing new frames
     */
    public void stopCapturing() {
        handler.removeCallbacksAndMessages(this);
        captor.stop();
    }

    public FrameOverlay getOverlay() {
        return config.getLastFrameOverlay();
    }

    @Override
    public int hashCode() {
        return getRecordingId().hashCode();
    }

    public int getPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    /*
    Returns delay in ms
     */
    public int getLastFrameDelay() {
        // A configured delay of 0 means derive it from the effective rate: measured 10 fps against
        // a target of 20 with playback 20 gives adjustment 0.5, effective rate 10, so 100 ms.
        int delay = config.getLastFrameDelay();
        if (delay == 0) {
            return 1000 / getEffectiveFrameRate();
        }
        return delay;
    }

    public boolean isCapturable() {
        // JELLY_BEAN_MR2 is API level 18; a recording also needs a non-empty surface and at least
        // one stored frame.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getSurfaceHeight() > 0 && getSurfaceWidth() > 0
                && getFrames() > 0;
    }

    boolean isSingleFrame() {
        return getMaxFrames() == 1;
    }

    boolean isMultiFrame() {
        return !isSingleFrame();
    }

    public String getMediaId() {
        synchronized (lock) {
            return mediaId;
        }
    }

    void clearMediaId() {
        synchronized (lock) {
            mediaId = null;
        }
    }

    @Override
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    public void setCaptor(ScreenCaptor captor) {
        this.captor = captor;
        captor.setSurfaceSizeListener(this);
    }

    /**
     * A null argument is replaced by a fresh random UUID, so this always leaves a non-null media
     * id; clearMediaId is the way to unset it.
     */
    public void setMediaId(String mediaId) {
        if (mediaId == null) {
            mediaId = UUID.randomUUID().toString();
        }
        synchronized (lock) {
            this.mediaId = mediaId;
        }
    }

    void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public boolean matches(RecordingConfig recordingConfig) {
        // A null config matches only the recording whose id is the empty string, the same id
        // RecordingManager uses for a null id.
        if (recordingConfig == null) {
            return this.getRecordingId().equals("");
        } else {
            return this.getRecordingId().equals(recordingConfig.getRecordingId());
        }
    }

    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        // Keeps the estimator's rate in step with frameRate.
        frameRateEstimator.frameRate = frameRate;
    }

    void postDelayed(Runnable toRun, long delayMs) {
        // postAtTime takes an absolute time on the uptimeMillis clock, so the delay is added to
        // the current uptime.
        handler.postAtTime(toRun, this, SystemClock.uptimeMillis() + delayMs);
    }

    @Override
    public void writeState(JsonObject writer, String prefix) {
        // Both dumps report the measured rate, the target, the derived playback rate and its
        // adjustment; the overlay adds its own keys when present.
        double captureAdjustment = computeCaptureAdjustment();
        Describable overlay = getOverlay();
        writer.addProperty(prefix + ".width", surfaceWidth);
        writer.addProperty(prefix + ".height", surfaceHeight);
        writer.addProperty(prefix + ".overflowStrategy", overflowStrategy.getName());
        writer.addProperty(prefix + ".frameRate", frameRate);
        writer.addProperty(prefix + ".targetFrameRate", getTargetFrameRate());
        writer.addProperty(prefix + ".playbackFrameRate", computeFrameRate(captureAdjustment));
        writer.addProperty(prefix + ".targetPlaybackFrameRate", getPlaybackFrameRate());
        writer.addProperty(prefix + ".captureAdjustment", captureAdjustment);
        writer.addProperty(prefix + ".lastFrameDelay", getLastFrameDelay());
        writer.addProperty(prefix + ".maxFrames", getMaxFrames());
        writer.addProperty(prefix + ".peakLocation", getPeakLocation());
        writer.addProperty(prefix + ".frames", getFrames());
        writer.addProperty(prefix + ".score", getScore());
        if (overlay != null) {
            overlay.writeState(writer, prefix);
        }
    }

    @Override
    public void appendState(StringBuilder writer, String prefix) {
        // Unlike writeState this also writes the id, and it writes lastFrameOverlay=null when
        // there is no overlay.
        writer.append(prefix + ".id=");
        StateFormat.appendText(writer, config.recordingId);
        writer.append(" ");
        double captureAdjustment = computeCaptureAdjustment();
        Describable overlay = getOverlay();
        writer.append(prefix + ".frames=").append(getFrames()).append(" ");
        writer.append(prefix + ".score=").append(getScore()).append(" ");
        writer.append(prefix + ".width=").append(surfaceWidth).append(" ");
        writer.append(prefix + ".height=").append(surfaceHeight).append(" ");
        writer.append(prefix + ".overflowStrategy=").append(overflowStrategy.getName()).append(" ");
        writer.append(prefix + ".frameRate=").append(frameRate).append(" ");
        writer.append(prefix + ".targetFrameRate=").append(getTargetFrameRate()).append(" ");
        writer.append(prefix + ".playbackFrameRate=").append(computeFrameRate(captureAdjustment)).append(" ");
        writer.append(prefix + ".targetPlaybackFrameRate=").append(getPlaybackFrameRate()).append(" ");
        writer.append(prefix + ".captureAdjustment=");
        StateFormat.appendNumber(writer, captureAdjustment);
        writer.append(" ");
        writer.append(prefix + ".lastFrameDelay=").append(getLastFrameDelay()).append(" ");
        writer.append(prefix + ".maxFrames=").append(getMaxFrames()).append(" ");
        writer.append(prefix + ".peakLocation=").append(getPeakLocation()).append(" ");
        if (overlay == null) {
            writer.append(prefix + ".lastFrameOverlay=null");
        } else {
            overlay.appendState(writer, prefix);
        }
    }

    /**
     * With frameRate 0 the target playback rate is used; otherwise the playback rate is scaled by
     * the adjustment, truncated, with a floor of 1. Example: adjustment 0.5 and playback 25 give
     * 12.
     */
    private int computeFrameRate(double captureAdjustment) {
        if (getFrameRate() == 0) {
            return getPlaybackFrameRate();
        } else {
            return Math.max((int) (captureAdjustment * getPlaybackFrameRate()), 1);
        }
    }
}
