package co.garlador.garlador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zf3.GameActivity;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.host.NativeGame;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * Plays the native game's part in tests: starts the backend stand-in and GameActivity, and clears
 * the SDK's process-wide state that Robolectric keeps between tests.
 */
final class TestHost {
    static final String KEY = "q1ZCkVCyUirKT8ovyUwuVtJRgigDKQIpVfIyd81GElUyLsmMrLAwT8oLMCjMCvJNT64KdEmqUqqtBQA";
    static BackendStandIn server;

    static GameActivity start(Intent intent) {
        reset();
        AppConfig config = AppConfig.decode(KEY);
        server = new BackendStandIn(8790, config.getSecretId(), config.getSecretValue());
        server.start();
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    static GameActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    static void reset() {
        try {
            set(Garlador.class, "instance", null);
            set(DependencyManager.class, "instance", null);
            set(AndroidGarlador.class, "activeInstance", null);
            for (String name : new String[]{"pendingLinkClicks", "pendingReceivedShares", "pendingSentShares"}) {
                Field f = AndroidGarlador.class.getDeclaredField(name);
                f.setAccessible(true);
                ((Collection<?>) f.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RecordingManager.captureMethodImpl = null;
        GifWriter.defaultColorMode = GifColorTable.FIXED;
        Clock.syncServerTime(System.currentTimeMillis());
        NativeGame.received.clear();
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, at most timeoutMs. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** The game's render loop: each frame ends with notifyRenderComplete(). */
    static void render(AndroidGarlador game, int frames, long frameMs) {
        for (int i = 0; i < frames; i++) {
            game.notifyRenderComplete();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(frameMs);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
