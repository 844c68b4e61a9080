package co.garlador.garlador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zf3.GameActivity;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.host.NativeGame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import services.Services;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    /** Starts the game again as another device (userId null) or as the device with that id. */
    static GameActivity switchDevice(Intent intent, String userId) throws InterruptedException {
        // The last device's uploads finish first, so their answers don't reach the next device.
        awaitUploads();
        BackendStandIn keep = server;
        reset();
        SdkUtils.deleteDirectoryLogged(RuntimeEnvironment.getApplication().getFilesDir());
        RuntimeEnvironment.getApplication().getSharedPreferences("garlador-shared-preferences", 0).edit().clear()
                .putString("garlador-user-id", userId).commit();
        server = keep;
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    /** Waits until the uploads posted so far have been answered and their answers handled. */
    static void awaitUploads() throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        DependencyManager.getInstance().getApiClient().post(idle::countDown);
        assertTrue("timed out", idle.await(60, TimeUnit.SECONDS));
    }

    /** Waits until the recording with that id is the active one and finished. */
    static Recording waitForRecording(String id) {
        RecordingManager manager = DependencyManager.getInstance().getRecordingManager();
        waitFor(() -> {
            Recording active = manager.activeRecording;
            return active != null && active.getRecordingId().equals(id) && active.isFinished();
        });
        return manager.findRecording(id);
    }

    static GifImageView findPreview(Activity activity) {
        RelativeLayout layout = Services.instance().get(RelativeLayout.class);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof GifImageView) {
                return (GifImageView) layout.getChildAt(i);
            }
        }
        return null;
    }

    static Intent waitForChooser(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the chooser: a target is picked (or none) and the chooser returns. */
    static void chooseTarget(Activity activity, Intent chooser, boolean pick) throws Exception {
        if (pick) {
            IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName("com.chat.app", "com.chat.app.ShareActivity")), null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the bound only ends a test that hangs. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            tick(10);
        }
    }

    /** The game's render loop: each frame ends with notifyRenderComplete(). */
    static void render(AndroidGarlador game, int frames, long frameMs) {
        for (int i = 0; i < frames; i++) {
            game.notifyRenderComplete();
            tick(frameMs);
        }
    }

    /** The game goes on rendering until the condition holds (a capture waits for a rendered frame). */
    static void renderUntil(AndroidGarlador game, BooleanSupplier condition) {
        waitFor(() -> {
            render(game, 1, 50);
            return condition.getAsBoolean();
        });
    }

    /** Renders frames, then goes on until the recording with that id holds at least atLeast frames. */
    static void render(AndroidGarlador game, String id, int frames, int atLeast) {
        render(game, frames, 50);
        RecordingManager manager = DependencyManager.getInstance().getRecordingManager();
        renderUntil(game, () -> {
            Recording active = manager.activeRecording;
            return active != null && active.getRecordingId().equals(id) && active.getFrames() >= atLeast;
        });
    }

    /** Lets ms pass on the SDK's clock (its delayed work runs then) and a little real time. */
    static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        sleep(15);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
