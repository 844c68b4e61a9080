package co.garlador.garlador;

/**
 * Estimates the capture frame rate from the times of the last captures.
 */
class FrameRateEstimator {
    private final long[] timestamps;
    private int next;
    private int samples;
    int frameRate;

    FrameRateEstimator(int window) {
        // Two timestamps are the fewest that give a rate.
        timestamps = new long[Math.max(window, 2)];
    }

    /**
     * Records a capture now and returns the frames per second over the window, 0 until there are
     * two samples.
     */
    synchronized int estimate() {
        long now = System.nanoTime();
        timestamps[next] = now;
        next = (next + 1) % timestamps.length;
        if (samples < timestamps.length) {
            samples++;
        }
        int rate = 0;
        if (samples >= 2) {
            // The oldest sample is the one next overwrites once the ring is full, else slot 0.
            long oldest = timestamps[samples < timestamps.length ? 0 : next];
            long elapsed = now - oldest;
            if (elapsed > 0) {
                rate = (int) Math.round((samples - 1) * 1_000_000_000.0 / elapsed);
            }
        }
        frameRate = rate;
        return rate;
    }
}
