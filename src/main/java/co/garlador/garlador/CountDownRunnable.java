package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Counts a latch down when run; queued behind other work to learn that the work has run.
 */
class CountDownRunnable implements Runnable {
    private final CountDownLatch latch;

    CountDownRunnable(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
