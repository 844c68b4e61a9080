package co.garlador.garlador;

class PreviewFrameRunnable implements Runnable {
    final GifImageView view;

    PreviewFrameRunnable(GifImageView gifImageView) {
        view = gifImageView;
    }

    @Override
    public void run() {
        int width = 0;
        int height = 0;

        // Consume the start time of the first preview frame, if one is pending
        long firstFrameStart = view.firstFrameStartTime.getAndSet(-1);

        try {
            // Only a value above zero means a first-frame start was pending. The getAndSet(-1)
            // above lets only one run time it.
            if (firstFrameStart > 0) {
                // This is the first frame of the preview, time it
                Log.beginSpan("preview-first-frame");
                Log.setSpanStart(firstFrameStart);
            }

            synchronized (view.frameLock) {
                // Promote the pending frame to the current one
                view.currentFrame = view.pendingFrame;
                view.pendingFrame = null;

                if (view.currentFrame != null) {
                    width = view.currentFrame.getIntrinsicWidth();
                    height = view.currentFrame.getIntrinsicHeight();
                }
            }
            // Called outside frameLock, so the lock is held only while the frame is swapped.
            view.refreshFrame();
        } catch (RuntimeException e) {
            Log.error(e);
        } finally {
            // Ending the span in finally closes it even if the refresh throws. Width and height
            // stay 0 when there was no frame.
            if (firstFrameStart > 0) {
                Log.attach("width", width);
                Log.attach("height", height);
                Log.endSpan();
            }
        }
    }
}
