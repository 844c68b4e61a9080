package ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts the engine's view work to the main (UI) thread.
 */
public class UiThread {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void runOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }
}
