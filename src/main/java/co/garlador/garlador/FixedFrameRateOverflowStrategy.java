/*
 * Turns the ring's slots into frame file numbers. nextFrameNumber asks the ring for the slot to
 * write, and onFrameCaptured commits it once the file is written, so each frame is written as a
 * next-then-commit pair. The stored files are the ring's slots in order. force plays no part here.
 * Every method is synchronized on the strategy, the same lock the serializer takes while reading
 * the ring.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures every frame and keeps the newest maxFrames of them, in the slots of a ring.
 */
class FixedFrameRateOverflowStrategy extends BaseOverflowStrategy {
    static final String NAME = "fixed-frame-rate";

    RingBuffer ring;

    FixedFrameRateOverflowStrategy(Context context, String recordingId, int maxFrames) {
        super(context, recordingId, maxFrames);
        ring = new RingBuffer(maxFrames);
    }

    @Override
    String getName() {
        return NAME;
    }

    @Override
    synchronized int nextFrameNumber(boolean force) {
        return ring.next();
    }

    @Override
    synchronized void onFrameCaptured() {
        super.onFrameCaptured();
        ring.commit();
    }

    /** The frames in ring order, oldest first; slots whose file is missing are left out. */
    @Override
    synchronized List<File> getFrameFiles() {
        List<File> frames = new ArrayList<>();
        for (int slot : ring.slotsInOrder()) {
            File file = frameFile(slot);
            if (file.exists()) {
                frames.add(file);
            }
        }
        return frames;
    }

    @Override
    synchronized void reset(Recording recording) {
        super.reset(recording);
        ring.clear();
    }

    @Override
    synchronized void update(int frame) {
        // A negative count counts as zero, and a count at or above the ring's size changes
        // nothing. With five slots in order and frame 2, the loop deletes the three oldest files
        // (i = 0, 1, 2) and size becomes 2.
        int keep = Math.max(frame, 0);
        if (keep >= ring.size) {
            return;
        }
        List<Integer> slots = ring.slotsInOrder();
        for (int i = 0; i < slots.size() - keep; i++) {
            SdkUtils.deleteFile(frameFile(slots.get(i)));
        }
        ring.size = keep;
    }
}
